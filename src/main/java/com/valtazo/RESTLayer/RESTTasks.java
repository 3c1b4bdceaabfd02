/*
 * Sends HTTP requests for REST resources and returns the outcome as a Response object, never as a
 * thrown exception. RESTTask runs sendRequestToServer on a background thread and passes the
 * Response to a RestTaskCallback on the main thread in onPostExecute. sendRequestToServer sets the
 * method from the request's link, asks for JSON, adds the caller's headers, writes any body and
 * reads the reply. A 200 status yields headers and body; any other status, or any exception,
 * yields an HTTPException stored in the Response instead.
 */
package com.valtazo.RESTLayer;

import android.os.AsyncTask;
import android.util.Log;

import com.valtazo.RESTLayer.exceptions.HTTPException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A single shared instance comes from getInstance. The task and callback classes are inner
 * classes, so creating one needs an enclosing RESTTasks, for example getInstance().new
 * RESTTask(...).
 */
public class RESTTasks {

	private static RESTTasks instance;
	
	/**
	 * Class representing the Server Task
	 */
	public class RESTTask extends AsyncTask<Request , String , Response> {

		private RestTaskCallback mCallback;
		private Request mRequest;
		
		/**
		 * Class constructor
		 * 
		 * @param request	the description of the object to be build on the server side (and the request type)  
		 * @param callback	the callback for the Task
		 */
		public RESTTask(Request request,RestTaskCallback callback)
		{
			// The request must not be null, since its body is read here.
			if( request.body != null ) Log.d("TEST", "RESTTasks: " + request.body );
			
			mRequest = request;
			mCallback = callback;
		}
		
		@Override
		protected Response doInBackground(Request... param) {
			// The request given to execute is ignored; the one passed to the constructor is sent.
			return sendRequestToServer(mRequest);
		}
		
		@Override
		protected void onPostExecute (Response response) 
		{	mCallback.onTaskComplete(response);
			// onPostExecute runs on the main thread, so the callback may update views directly.
			super.onPostExecute(response);
		}
		
	}
	
	/**
	 * Callback for the RESTTask
	 * 
	 * @see RESTTasks.RESTTask
	 */
	public abstract class RestTaskCallback
	{
		/**
		 * Receives every result, including failures, which show up as an exception set on the
		 * Response and not as a call to some other method.
		 */
		public abstract void onTaskComplete( Response response );
	}
	
	
	/**
	 * Send a request to the server for a REST resource
	 * 
	 * @param request	the request to be send
	 * @return	the response from the server
	 */
	public Response sendRequestToServer( Request request )
	{
		HttpURLConnection urlConnection = null;

		String body = "";

		Response completeResponse = new Response();

		try 
		{
			URL urlToRequest = new URL(request.link.getHref());

			urlConnection = (HttpURLConnection) urlToRequest.openConnection();

			urlConnection.setRequestMethod(request.link.getMethod().value());
			urlConnection.setRequestProperty("Accept", "application/json" );
			
			
			if (request.headers != null )
			{
				// Several values for one header are joined as "a, b"; an empty list sends the
				// header with an empty value.
				for (Map.Entry<String, List<String>> entry : request.headers.entrySet())
				{
			        StringBuilder builder = new StringBuilder(); 

					List<String> lstValues = entry.getValue();
			        Iterator<String> iterator = lstValues.iterator();
			        if (iterator.hasNext())
			        {
			            builder.append(iterator.next());

			            while (iterator.hasNext())
			            {
			                builder.append(", ").append(iterator.next());
			            }
			        }
			        
					urlConnection.addRequestProperty(entry.getKey(), builder.toString());
				}
			}


			// Connecting and reading each time out after 30 000 ms, or 30 s; a timeout lands in
			// the catch below with status -1.
			urlConnection.setConnectTimeout(30 * 1000);
			urlConnection.setReadTimeout(30 * 1000);


			if (request.body != null)
			{			
				// Output has to be enabled before getOutputStream. The body is written with the
				// platform's default charset, before getResponseCode sends the request.
				urlConnection.setDoOutput(true);
				OutputStreamWriter osw = new OutputStreamWriter(urlConnection.getOutputStream());
				osw.write(request.body);
				osw.flush();
				osw.close();
			}

			int statusCode = urlConnection.getResponseCode();

			
			// Only exactly 200 counts as success; any other code, including 201 or 204, takes the
			// error path.
			if ( statusCode != 200 )
			{

				// Exception Error
		        BufferedReader in;
		
			    String errorMessage = "";
				in = urlConnection.getErrorStream() == null ? null : new BufferedReader( new InputStreamReader (urlConnection.getErrorStream()));
				if (in != null)
				{
					String inputLine = "";
					
					// readLine drops line breaks, so a body of several lines is joined with no
					// separator.
					while ((inputLine = in.readLine()) != null)
					{
					    errorMessage += inputLine;
					}
					in.close();
				}
				HTTPException httpEX = new HTTPException(statusCode, errorMessage);
				completeResponse.setException(httpEX);
				
				
			}else
			{
				// No Error
				Map<String, List<String>> headers = urlConnection.getHeaderFields();

				String inputLine  = "";

		        BufferedReader in;
				in =  new BufferedReader( new InputStreamReader (urlConnection.getInputStream()));
				if (in != null)
				{
					while ((inputLine = in.readLine()) != null)
					{
					    body += inputLine;
					}
					in.close();
				}

				completeResponse.setHeaders(headers);
				completeResponse.setBody(body);
			}

		}
		catch (Exception e)
        {
			// Any failure, such as a bad URL, a timeout or an I/O error, is reported with the
			// status -1 and the exception's message, so callers must check the Response for an
			// exception.
			HTTPException httpEX = new HTTPException( -1, e.getMessage());
			completeResponse.setException(httpEX);
			
            Log.e("Errore", "connessione fallita" );
        }
		finally
		{
			// Disconnects on both success and failure once the streams are read.
			if(urlConnection!=null)
				urlConnection.disconnect();
		}


		return completeResponse;
	}


	/**
	 * Get the instance of the RESTTasks class
	 * 
	 * @return	the instance for the class
	 */
	public static RESTTasks getInstance()
	{
		// Created on the first call and reused after that; the constructor is protected, so other
		// classes outside this package get the object from here.
		if ( instance == null )
			instance = new RESTTasks();

		return instance;
	}

	/**
	 * Protected constructor
	 */
	protected RESTTasks()
	{
		
	}

}
