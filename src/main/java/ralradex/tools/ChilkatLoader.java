/*
 * Lazily creates one shared loader that loads the Chilkat native library on first use and hands
 * out unlocked crypt and zip components. Callers should pass both license codes to init before
 * creating components, because each factory unlocks with the stored code and returns null if
 * construction or unlocking fails. The codes are static, so every user shares the values from the
 * last init call.
 */
package ralradex.tools;

import com.chilkatsoft.CkCrypt2;
import com.chilkatsoft.CkZip;

	public class ChilkatLoader {
		
		private static volatile ChilkatLoader m_instance;
		private static String LICENSE_CODE_CRYPT = null;
		private static String LICENSE_CODE_ZIP = null;
		
		/**
		 * Synchronized so that concurrent first calls create one instance and load the native
		 * library once; a load failure is only logged, and shows up later as UnsatisfiedLinkError,
		 * which the factories catch and turn into null.
		 */
		public synchronized static ChilkatLoader getInstance() {
			if (m_instance == null) {
				m_instance = new ChilkatLoader();
				loadChilkatNativeLibrary();

			}
			return m_instance;
		}

		public synchronized void init(String cryptLicCode, String zipLicCode) {
			LICENSE_CODE_CRYPT = cryptLicCode;
			LICENSE_CODE_ZIP = zipLicCode;
		}
		
		/**
		 * True only after init has stored two non-null codes.
		 */
		public boolean isInitialized() {
			return LICENSE_CODE_CRYPT != null && LICENSE_CODE_ZIP != null;
		}

		public CkCrypt2 createCkCrypt() {
			CkCrypt2 crypt = null;
			try {
				crypt = new CkCrypt2();
			} catch (UnsatisfiedLinkError e) {
				RxLogWriter.LOG.error("Failed to create CkCrypt2.", e);
				return null;
			}

			// Unlocks the component.
			boolean success = crypt.UnlockComponent(LICENSE_CODE_CRYPT);

			if (!success) {
				RxLogWriter.LOG.error("Crypt component unlock failed");
				return null;
			}
			return crypt;
		}

		public CkZip createCkZip() {
			CkZip zip = null;
			try {
				zip = new CkZip();
			} catch (UnsatisfiedLinkError e) {
				RxLogWriter.LOG.error("Failed to create CkZip.", e);
				return null;
			}

			// Unlocks the component.
			boolean success = zip.UnlockComponent(LICENSE_CODE_ZIP);
			if (!success) {
				RxLogWriter.LOG.error("Zip component unlock failed");
				return null;
			}
			return zip;
		}
		
		/**
		 * Chooses chilkat_64 only in a 64-bit Windows process; System.loadLibrary maps the base
		 * name to the platform's file name and searches java.library.path.
		 */
		private static void loadChilkatNativeLibrary() {
			try {

				String CHILKAT_WIN_32_OR_MAC = "chilkat";
				String CHILKAT_WIN_64 = "chilkat_64";
				String libName = CHILKAT_WIN_32_OR_MAC;

				if (RxTools.is64bitWindowsProcess()) {
					RxLogWriter.LOG.debug("Load cryptlib: Windows 64 OS");
					libName = CHILKAT_WIN_64;
				} else {
					RxLogWriter.LOG.debug("Load cryptlib: Windows 32 OS or MAC");
				}

		        // loads libchilkat.so (Unix), libchilkat.jnilib / libchilkat.dylib (Mac OSX), or chilkat.dll (Windows)
				System.loadLibrary(libName); 


		  } catch(UnsatisfiedLinkError e) {
			  RxLogWriter.LOG.error("Native code library failed to load.", e);
		  } catch (Exception e) {
			  RxLogWriter.LOG.error("Native code library failed to load.", e);
		  }
		}
}
