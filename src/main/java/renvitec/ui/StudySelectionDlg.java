/*
 * Modal dialog listing the patient's studies and the study templates, from which the user picks
 * one. fill loads the lists and tells whether there is anything to pick; after setVisible the
 * return value is OK (0), CANCEL (2) or 3 for "without study" (offered only when allowed). A
 * picked template comes back as a new, not yet stored study of that template. With site
 * selection, the images of a selection template can be ticked before OK.
 */
package renvitec.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import belsatec.res.img.ResImg;

import renvitec.res.ImagingLabels;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.iserver.IImagingProxy;
import sellemex.melmetra.Study;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.ImgContext;

public class StudySelectionDlg extends JDialog
{
	private static final long serialVersionUID = 1L;

	/** Return value of the "without study" button. */
	private static final int WITHOUT_STUDY = 3;

	private final boolean m_SiteSelectionEnabled;
	private final boolean m_AllowWithoutStudy;
	private final DefaultListModel<CStudy> m_Model = new DefaultListModel<CStudy>();
	private final JList<CStudy> m_List = new JList<CStudy>(m_Model);
	private final ArrayList<CStudy> m_Studies = new ArrayList<CStudy>();
	private IImagingProxy m_ImagingProxy;
	private int m_ReturnValue = JOptionPane.CANCEL_OPTION;
	private CStudy m_SelectedStudy;

	public StudySelectionDlg( Frame parent, String title, boolean siteSelectionEnabled, boolean allowWithoutStudy )
	{
		super( parent, title, true );
		m_SiteSelectionEnabled = siteSelectionEnabled;
		m_AllowWithoutStudy = allowWithoutStudy;
		createUI();
	}

	private void createUI()
	{
		m_List.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		m_List.setCellRenderer( new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;
			@Override
			public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean sel, boolean focus ) {
				return super.getListCellRendererComponent( list, describe( (CStudy) value ), index, sel, focus );
			}
		} );
		m_List.addMouseListener( new MouseAdapter() {
			@Override
			public void mouseClicked( MouseEvent e ) {
				if( e.getClickCount() == 2 && m_List.getSelectedValue() != null )
					onOK();
			}
		} );
		JScrollPane scroll = new JScrollPane( m_List );
		scroll.setBorder( BorderFactory.createEmptyBorder( 8, 8, 8, 8 ) );

		JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
		JButton ok = new JButton( RxText.L_OK );
		ok.addActionListener( e -> onOK() );
		buttons.add( ok );
		if( m_AllowWithoutStudy ) {
			JButton without = new JButton( ImagingLabels.L_WithoutStudy );
			without.addActionListener( e -> close( WITHOUT_STUDY ) );
			buttons.add( without );
		}
		JButton cancel = new JButton( RxText.L_CANCEL );
		cancel.addActionListener( e -> close( JOptionPane.CANCEL_OPTION ) );
		buttons.add( cancel );

		getContentPane().setLayout( new BorderLayout() );
		getContentPane().add( scroll, BorderLayout.CENTER );
		getContentPane().add( buttons, BorderLayout.SOUTH );
		setSize( 420, 380 );
		setLocationRelativeTo( getOwner() );
		getRootPane().setDefaultButton( ok );
	}

	/** Text of a list entry: template name, and date and comment of a stored study. */
	private static String describe( CStudy cstudy )
	{
		if( cstudy == null )
			return "";
		CTemplate ct = cstudy.getCTemplate();
		String text = ct != null ? ct.getDescription() : ResImg.L_STUDIES;
		Study study = cstudy.getStudy();
		if( study != null && study.getStudyID() > 0 ) {
			text = RxTimeTools.formatDate( study.getStudyDate() ) + "  " + text;
			if( study.getStudyComment() != null && !study.getStudyComment().isEmpty() )
				text += " (" + study.getStudyComment() + ")";
		} else {
			text = ResImg.L_TEMPLATES + ": " + text;
		}
		return text;
	}

	/**
	 * Loads the entries: the studies of the image context and/or all templates.
	 * @return false when nothing can be offered (a database failure is shown)
	 */
	public boolean fill( IImagingProxy imagingProxy, ImgContext imgContext, boolean getStudies, boolean getTemplates )
	{
		m_ImagingProxy = imagingProxy;
		m_Model.clear();
		m_Studies.clear();
		if( getStudies && imgContext != null && imgContext.getCStudies() != null )
			m_Studies.addAll( imgContext.getCStudies() );
		if( getTemplates ) {
			try {
				ArrayList<CTemplate> templates = imagingProxy.selectCTemplates();
				if( templates != null ) {
					for( CTemplate ct : templates ) {
						Study study = new Study();
						study.setTemplateID( ct.getTemplateID() );
						m_Studies.add( new CStudy( study, ct ) );
					}
				}
			} catch( Exception e ) {
				RxLogWriter.LOG.error( "StudySelectionDlg: templates", e );
				JOptionPane.showMessageDialog( getOwner(), e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE );
				return false;
			}
		}
		for( CStudy s : m_Studies )
			m_Model.addElement( s );
		if( !m_Studies.isEmpty() )
			m_List.setSelectedIndex( 0 );
		return !m_Studies.isEmpty() || m_AllowWithoutStudy;
	}

	private void onOK()
	{
		CStudy cstudy = m_List.getSelectedValue();
		if( cstudy == null )
			return;
		// A template is listed without its data; the new study gets the complete template.
		if( cstudy.getStudy().getStudyID() == 0 && m_ImagingProxy != null ) {
			try {
				CTemplate full = m_ImagingProxy.selectCTemplate( cstudy.getCTemplate().getTemplateID() );
				if( full != null ) {
					Study study = new Study();
					study.setTemplateID( full.getTemplateID() );
					cstudy = new CStudy( study, full );
				}
			} catch( Exception e ) {
				RxLogWriter.LOG.error( "StudySelectionDlg: template " + cstudy.getCTemplate().getTemplateID(), e );
				JOptionPane.showMessageDialog( this, e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE );
				return;
			}
			if( m_SiteSelectionEnabled && cstudy.getCTemplate().isSelection() && !selectSites( cstudy.getCTemplate() ) )
				return;
		}
		m_SelectedStudy = cstudy;
		close( JOptionPane.OK_OPTION );
	}

	/** Lets the user tick the images of a selection template; false when cancelled. */
	private boolean selectSites( CTemplate ctemplate )
	{
		LinkedList<CTemplateImage> images = ctemplate.getCTemplateImages();
		if( images == null || images.isEmpty() )
			return true;
		String[] names = new String[images.size()];
		for( int i = 0; i < names.length; i++ )
			names[i] = ( i + 1 ) + ": " + ImagingLabels.L_ImageType + " " + images.get( i ).getImageType();
		JList<String> sites = new JList<String>( names );
		sites.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
		for( int i = 0; i < names.length; i++ ) {
			if( images.get( i ).isSelected() )
				sites.addSelectionInterval( i, i );
		}
		int ret = JOptionPane.showConfirmDialog( this, new JScrollPane( sites ), getTitle(), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE );
		if( ret != JOptionPane.OK_OPTION )
			return false;
		for( int i = 0; i < names.length; i++ )
			images.get( i ).setSelected( sites.isSelectedIndex( i ) );
		return true;
	}

	private void close( int returnValue )
	{
		m_ReturnValue = returnValue;
		setVisible( false );
	}

	public int getReturnValue()
	{
		return m_ReturnValue;
	}

	public CStudy getSelectedStudy()
	{
		return m_SelectedStudy;
	}

	/** The studies and templates offered, as filled. */
	public ArrayList<CStudy> getStudies()
	{
		return m_Studies;
	}
}
