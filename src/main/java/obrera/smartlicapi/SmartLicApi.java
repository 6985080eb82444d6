/*
 * Talks to an HTTP subscription service. auth posts client credentials to the auth URL and keeps
 * the returned access token, and the list, details and create calls send that token as a Bearer
 * header to the subscription URL. Both URLs default to localhost and are set through
 * setCredentials together with the client ID and secret, so it must run before auth, and auth or
 * setToken must run before any subscription call. No method throws: failures are logged and become
 * an empty string, an empty list or a blank SmartLicApiSubscriptionInfo.
 */
package obrera.smartlicapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import ralradex.tools.RxLogWriter;

public class SmartLicApi {

	      /**
	       * Public, static and non-final, so any code can change these counts for every instance
	       * at once; the trial value equals the production value.
	       */
	      public static int ROMEXIS_SMART_PROD_SEGMENTATIONS = 25;
		  public static int ROMEXIS_SMART_TRIAL_SEGMENTATIONS = 25;
		  public static int ROMEXIS_SMART_DEV_SEGMENTATIONS = 100;

		  /**
		   * Instance fields despite their constant-style names; each SmartLicApi keeps its own
		   * URLs, which setCredentials or the two setters change.
		   */
		  String SERVER_SUBSCRIPTION_URL="http://localhost:3000/subscription";
		  String SERVER_AUTH_URL="http://localhost:3000/auth";
		  
		  private String clientId ;
		  private String clientSecret ;
	      
		private String m_Token;

		public void setCredentials(String authServer,String subsServer,String clientid,String clientsecret) {
			this.SERVER_AUTH_URL=authServer;
			this.SERVER_SUBSCRIPTION_URL=subsServer;
			this.clientId=clientid;
			this.clientSecret=clientsecret;
			
		}
		public void setServerSubscriptionUrl(String url) {
			SERVER_SUBSCRIPTION_URL=url;
		}
		public void setAuthServer(String url) {
			SERVER_AUTH_URL=url;
		}

		/**
		 * Sends a client_credentials form POST and returns the access_token field of the JSON
		 * reply. A non-200 status or any exception gives an empty string, and a 200 reply without
		 * access_token gives null because json.get returns null for a missing key. A new
		 * HttpClient is built on every call.
		 */
		public String requestNewBearerToken(){
			try {
				HttpClient client = HttpClientBuilder.create().build();
				HttpPost httpPost = new HttpPost(SERVER_AUTH_URL );
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/x-www-form-urlencoded");
				
				//create parameters for the request body
				List<NameValuePair> params = new ArrayList<>(4);
				params.add(new BasicNameValuePair("grant_type", "client_credentials"  ));
				params.add(new BasicNameValuePair("audience", "virtualpatientengine.com"));
				params.add(new BasicNameValuePair("client_id", this.clientId ));
				params.add(new BasicNameValuePair("client_secret", this.clientSecret));
				
				httpPost.setEntity(new UrlEncodedFormEntity(params,  Charset.forName("UTF-8") ));
				
				RxLogWriter.LOG.info("HTTP REQ: "+httpPost.toString());
				
				 HttpClientResponseHandler<String> responseHandler = (response) -> {
					 
					 if(response.getCode()!=200) {
							RxLogWriter.LOG.info("HTTP REQ failed: "+httpPost.toString());
							RxLogWriter.LOG.info("HTTP REQ ERROR CODE: "+response.getCode());
							return "";
						} 
					 	BufferedReader br = new BufferedReader(
				                  new InputStreamReader(response.getEntity().getContent() ));
						StringBuilder  responseStrBuilder = new StringBuilder();  
						String output;
				        while ((output = br.readLine()) != null) {
				        	responseStrBuilder.append(output);
				        }
				       //parse the JSON  
				        JSONObject json = (JSONObject) JSONValue.parse(responseStrBuilder.toString());
				        
						// The cast assumes the body parsed to a JSON object; a non-object or
						// unparsable body throws inside the handler, and the outer catch turns
						// that into an empty string.
						String token =(String)json.get("access_token");
						return token;
						
					      
					    };
				String resp= client.execute(httpPost, responseHandler);
				
				return resp;
			} catch (Exception  e)
			    {
				RxLogWriter.LOG.error("Exception when requesting Bearer Token",e);
				
				return "";
			}
			
		}
		
        /**
         * Wraps getListSubscriptions in an object holding one array, adding each element through
         * its toString and placing a comma between elements. The count test prevents a trailing
         * comma: with two elements, after the first count is 1 < 2 and a comma is added, and after
         * the second 2 < 2 fails. An empty or failed list gives an empty array.
         */
        public String getListSubscriptionsJSON() {
        	List<SmartLicApiSubscriptionInfo> subs = getListSubscriptions();
        	String str="{\n\"SmartLicApiSubscriptionInfo\" : [\n";
        	int count=1;
        	for(SmartLicApiSubscriptionInfo s: subs) {
        		str+="\n";
        		str+=s;
        		if(count<subs.size())
        		 str+=",";
        		count++;
        	}
        	
        	 str+="\n]\n}\n";
        	
        	return str;
        }

        /**
         * Shared by the list and details calls. It logs and buffers the whole body even on an
         * error status, then returns a lenient JsonReader only for status 200 with a non-empty
         * body, and null otherwise, which callers treat as failure.
         */
        HttpClientResponseHandler<JsonReader> responseHandler = (resp) -> {
        	if(resp.getCode()!=200) {
				RxLogWriter.LOG.info("HTTP REQ ERROR CODE: "+resp.getCode());
			} 
        	
        	StringBuilder  responseStrBuilder = new StringBuilder();
			   
				BufferedReader br = new BufferedReader(
		                  new InputStreamReader(resp.getEntity().getContent() ));
					
				RxLogWriter.LOG.info("============Output:============");
				String output;
		        while ((output = br.readLine()) != null) {
		        	RxLogWriter.LOG.info(output);
		        	responseStrBuilder.append(output);
		        }
		        if(resp.getCode()==200 && responseStrBuilder!=null && responseStrBuilder.length()!=0 ) {
		        JsonReader reader = new JsonReader(new StringReader(responseStrBuilder.toString().trim())); 
		        reader.setLenient(true);

		      return reader;
		        }else
		        	return null;
		        
		      
		    };
		public  List<SmartLicApiSubscriptionInfo> getListSubscriptions() {
			
			
			HttpClient client = HttpClientBuilder.create().build();
			HttpGet getReq = new HttpGet(SERVER_SUBSCRIPTION_URL );
			getReq.setHeader("Accept", "application/json");
			getReq.setHeader("Content-type", "application/json");
			// Reads m_Token when the call is made, so auth or setToken must run first; string
			// concatenation turns a null token into the text null.
			getReq.setHeader("Authorization", "Bearer " + m_Token);
			
			try {
			JsonReader reader=	client.execute(getReq, responseHandler);
			if(reader==null) {
				RxLogWriter.LOG.info("HTTP REQ failed: "+getReq.toString());
				   return new ArrayList<>();
			}
			Gson gson = new GsonBuilder().create();
			
			
			
			// Expects the body to be a top-level JSON array of subscription objects.
			SmartLicApiSubscriptionInfo[] subs = gson.fromJson(reader, SmartLicApiSubscriptionInfo[].class);
			    // Arrays.asList returns a fixed-size list backed by the array, while the failure
			    // paths return a growable ArrayList, so callers should not add to the result.
			    List<SmartLicApiSubscriptionInfo> subsList = Arrays.asList(subs);
			    RxLogWriter.LOG.info("Subscription List: "+subsList);
			    return subsList;
			}catch(Exception e) {
				RxLogWriter.LOG.error("Exception when getting List of subscriptions",e);
				RxLogWriter.LOG.info("Subscription List: Failed");
			    return new ArrayList<>();
			}
				      
			
		
		}
		

		/**
		 * Fetches one subscription by appending a slash and subId, unencoded, to the subscription
		 * URL. Non-200 replies, empty bodies and exceptions all return a default-constructed
		 * SmartLicApiSubscriptionInfo.
		 */
		public SmartLicApiSubscriptionInfo getSubscriptionDetails(String subId) {
			
			
		RxLogWriter.LOG.info("getSubscriptionDetails");
			
			HttpClient client = HttpClientBuilder.create().build();
			HttpGet getReq = new HttpGet(SERVER_SUBSCRIPTION_URL+"/"+subId);
			getReq.addHeader("accept", "application/json");
			getReq.setHeader("Authorization", "Bearer " + m_Token);
			
			try {
				JsonReader reader=	client.execute(getReq, responseHandler);
				if(reader==null) {
					RxLogWriter.LOG.info("HTTP REQ failed: "+getReq.toString());
					   return new SmartLicApiSubscriptionInfo();
				}
				Gson gson = new GsonBuilder().create();
				
				SmartLicApiSubscriptionInfo subInfo = gson.fromJson(reader, SmartLicApiSubscriptionInfo.class);
				    
				    RxLogWriter.LOG.info("Subscription details: "+subInfo);
				    return subInfo;
				}catch(Exception e) {
					RxLogWriter.LOG.error("Error when getting the subscription details",e);
					RxLogWriter.LOG.info("Subscription List: Failed");
				    return new SmartLicApiSubscriptionInfo();
				}
					      
			
		}

		/**
		 * Posts either data or dataTrial as the JSON body. data wins when both are non-null, and
		 * dataTrial is sent only when data is null. The log lines check each argument separately,
		 * so both may be logged even though only one is sent.
		 */
		public SmartLicApiSubscriptionInfo createSubscription(SmartLicApiCreateSubscription data,SmartLicApiSubscriptionType dataTrial) {
			
			if(data!=null)
				RxLogWriter.LOG.info("start createSubscription: "+data.end_customer_key+" type: "+data.subscription_type);
			if(dataTrial!=null)
				RxLogWriter.LOG.info("start createSubscription: "+" type: "+dataTrial.subscription_type);
			try {
				HttpClient client = HttpClientBuilder.create().build();
				HttpPost httpPost = new HttpPost(SERVER_SUBSCRIPTION_URL );
		
				Gson gson = new Gson();
				String strjson ="";
				if( data!=null)
				 strjson = gson.toJson( data );
				else
				 strjson = gson.toJson( dataTrial );
				
				StringEntity entity = new StringEntity( strjson,  ContentType.APPLICATION_JSON );
		
				httpPost.setEntity(entity);
				
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json");
				httpPost.setHeader("Authorization", "Bearer " + m_Token);
				
				RxLogWriter.LOG.info(httpPost.toString());
				RxLogWriter.LOG.info(entity.toString());
				
				// Unlike the shared handler, this one parses the body whatever the status and
				// copies the HTTP status into status_code, so a 400 reply yields an info object
				// with status_code 400. If parsing fails or returns null, the exception reaches
				// the outer catch and a blank info object is returned.
				HttpClientResponseHandler<SmartLicApiSubscriptionInfo> specResponseHandler = (resp) -> {
		        
		            if(resp.getCode()!=200) {
		    			RxLogWriter.LOG.info("HTTP REQ failed: "+httpPost.toString());
		    			RxLogWriter.LOG.info("HTTP REQ ERROR CODE: "+resp.getCode());
		    			RxLogWriter.LOG.info("HTTP REQ failed: "+resp.toString());
		    		} 
		            
		            int respStatusCode=resp.getCode();
		            StringBuilder  responseStrBuilder = new StringBuilder();
					   
						BufferedReader br = new BufferedReader(
				                  new InputStreamReader(resp.getEntity().getContent() ));
							
						RxLogWriter.LOG.info("============Output:============");
						String output;
				        while ((output = br.readLine()) != null) {
				        	RxLogWriter.LOG.info(output);
				        	responseStrBuilder.append(output);
				        }
				
				        //parse the JSON
				        Gson gsonParser = new GsonBuilder().create();
				        
				        JsonReader reader = new JsonReader(new StringReader(responseStrBuilder.toString().trim()));
					       reader.setLenient(true);

				        SmartLicApiSubscriptionInfo subInfo = gsonParser.fromJson(reader, SmartLicApiSubscriptionInfo.class);
				        subInfo.status_code=respStatusCode;
			    		RxLogWriter.LOG.info("Subscription created: "+subInfo);
		        
						return subInfo;
		            };
		            
		        SmartLicApiSubscriptionInfo resp= 	
		            client.execute( httpPost, specResponseHandler );
		     
				return resp;
			} catch ( Exception e)
			    {
				RxLogWriter.LOG.error("Exception when creating Subscription",e);
				RxLogWriter.LOG.info("Subscription failed");
				return new SmartLicApiSubscriptionInfo();
			}
		}
		
		public void setToken(String token) {
			m_Token = token;
		}
		/**
		 * Fetches a fresh token and stores it even when it is empty or null; the log records only
		 * whether a token arrived, never its text.
		 */
		public void auth() {
	 		 String token = requestNewBearerToken();
	 		RxLogWriter.LOG.info("getBearerToken: " + (token == null || token.isEmpty() ? "none" : "received"));
	 		setToken(token);
	 		
		}
}
