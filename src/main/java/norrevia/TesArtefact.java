/*
 * Command-line driver that connects to a reconstruction PC, queues every frame set it reports for
 * artefact removal, then polls the job lists and prints the elapsed time. main parses key=value
 * arguments into the static settings, init checks the remote version and fills the queue, and loop
 * then polls. loop must run only after init returns true, because it uses the api field that init
 * creates.
 */
package norrevia;

import java.util.LinkedList;

public class TesArtefact {
	/**
	 * These are the defaults when no matching argument is given; main overwrites them before init
	 * reads them.
	 */
	public static int port = 5000;
	public static String host = "localhost";
	public static int jobs = 1;
	public static double threshold = 0.12;
	public static void main(String[] args) {
		if(args.length >= 1){
			for(String s : args){
				// An argument that fits no pattern, such as port=abc, is silently ignored. No
				// pattern allows a second '=', so parts[1] is always the whole value.
				if(s.matches("host=[0-9a-zA-Z._]+")){
					String[] parts = s.split("=");
					host = parts[1];
					System.out.println("IP Address or host name: " + host);
				}else if(s.matches("port=[0-9]+")){
					String[] parts = s.split("=");
					// The pattern limits only the characters, so a digit string past int range,
					// like port=99999999999, throws NumberFormatException.
					port = Integer.parseInt(parts[1]);
					System.out.println("Port: " + port);
				}else if(s.matches("jobs=[0-9]+")){
					String[] parts = s.split("=");
					jobs = Integer.parseInt(parts[1]);
					System.out.println("Simultanous jobs: " + jobs);
				}else if(s.matches("threshold=[0-9.-]+")){
					String[] parts = s.split("=");
					threshold = Double.parseDouble(parts[1]);
					System.out.println("Artefact removal threshold: " + threshold);
				}
			}
		}
		TesArtefact test = new TesArtefact();
		if(test.init()){
			long startime = System.currentTimeMillis();
			test.loop();
			long time = System.currentTimeMillis() - startime;
			double d = time/1000.0;
			System.out.println("Took: " + d + " seconds");
		}else{
			System.out.println("Failed to init test");
		}
	}
	
	private String[] originalIDList = null;
	private NorreVia api = null;
	
	
	public boolean init(){
		api = new NorreVia();		
		String recPCVersion = api.getRecPCVersion(host, port);
		if(recPCVersion == null) {
			System.out.println("Failed to connect reconstruction PC");
			return false;
		}
		// A version such as "1.8.2" splits into 1, 8 and 2. With fewer than two tokens the
		// defaults 1.0 stay and are rejected below, while a non-numeric token throws
		// NumberFormatException.
		String[] tokens = recPCVersion.split("[.]");
		
		int major = 1;
		int minor = 0;
		
		if(tokens.length >= 2){
			major = Integer.parseInt(tokens[0]);
			minor = Integer.parseInt(tokens[1]);
		}else{
			System.out.println("Invalid");
		}
		
		// Accepts 1.7 and later: 1.6 fails, while 1.7, 1.12 and 2.0 pass.
		if(major == 1 && minor >= 7 || major > 1){
			api.howManyJobsAtTheTime(jobs);
			
			boolean smartPan = false;	
			this.originalIDList = api.getFrameSetList(host, port, smartPan);
			// A null or empty list makes init return false, so loop never runs.
			if(this.originalIDList != null && this.originalIDList.length >= 1){
				for(String id : this.originalIDList){
					System.out.print("Adding: " + id  + " to the artefatc removal list..");
					// A negative result is only reported; the remaining IDs are still queued and
					// init still succeeds.
					int res =  api.addToArtefactRemovalQueue(id, threshold, false);
					if(res < 0){
						System.out.println(" - Failed");
					}else{
						System.out.println(" - Success");
					}					
				}			
			}else{
				System.out.println("No data available");
				return false;
			}	
			return true;
		}else{
			System.out.println("Version: " + recPCVersion);
			System.out.println("Rec PC SW too old - Please uppgrade");
			return false;
		}
	}
	
	public void loop(){
		boolean done = false;
		while(!done) {
			try {
				// The sleep comes before the first poll, so even a run that finishes at once takes
				// at least five seconds. An interrupt only cuts one wait short.
				Thread.sleep(5000);//every five sec
			} catch (InterruptedException e) {}
			
			//1. monitor the failed list
			String[] failedIDs = api.getFailedJobs();
			if(failedIDs != null && failedIDs.length >= 1){
				for(String id : failedIDs){
					String failcode = api.getFailString(id);
					System.out.println("ID: " + id + "Failed, code: " + failcode);					
				}
				api.removeFinishedJobs(failedIDs);
			}
			
			//2. Monitor the finished list
			String[] successIDs = api.getFinishedJobs();
			if(successIDs != null && successIDs.length >= 1){
				for(String id : successIDs){
					System.out.print("ID: " + id + "Finished. Getting parameters and data...");
					LinkedList<P3DParam> params = api.getParams(id, false);
					short[] data = api.getData(id, false);
					if(params != null && data != null){
						System.out.println(" - Success");
					}else{
						System.out.println(" - Failed, data = " + data + ", params = " + params);
					}
					data = null;
					params = null;
				}
				api.removeFinishedJobs(successIDs);
			}
			
			//3. Monitor the current working list
			String[] runningIDs = api.getCurrentArtefactRemovalJob();
			if(runningIDs != null && runningIDs.length >= 1){
				double[] progress = api.getProgressOfArtefactRemovalJob(runningIDs);
				// Progress values are matched to IDs by position, so they are printed only when
				// exactly one comes back per running ID.
				if(progress != null && progress.length == runningIDs.length){
					for(int i=0;i<progress.length;i++){
						System.out.println("ID: " + runningIDs[i] + " " + progress[i] + " % completed.");
					}				
				}
			}
			
			//4. Monitor waiting list
			String[] waitingIDs = api.getWaitingArtefactRemovalJobList();
			if(waitingIDs != null && waitingIDs.length >= 1){
				// More than five waiting IDs are summed up as a count. Five or fewer are written
				// with print, not println, so they share one line.
				if(waitingIDs.length > 5){
					System.out.println("" + waitingIDs.length + " datasets waiting in queue to be executed");					
				}else{
					for(String id : waitingIDs){
						System.out.print("ID: " + id  + " is waiting for execution");
					}					
				}
			}
			// The loop ends only when all four queries return null; empty arrays don't count, so
			// ending depends on the api returning null once its lists are empty.
			if(failedIDs == null && successIDs == null && runningIDs == null && waitingIDs == null){
				done = true; //all done						
			}
		}
	}
}
