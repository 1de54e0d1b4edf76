import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 Encapsulates a single query to the server.
*/
public final class HttpRequest
{
    public             byte		requestType;
    public static int	steps;

    private boolean			readBody = true;
    public  String			url = null;
    private String			redirectTarget = null;
    public static int		openConnections;

	// request and response collections
	public  Hashtable		requestParams = new Hashtable();
	public  Hashtable		responseData  = new Hashtable();

	public  int				status;

    public  byte			flags;
    public  short			serial;

    public static final byte[]	HEADER = { 69, 71, 78, 1, 3, 1, 4, 0, 0, 6 };
    public static final byte[]	TRAILER;

    static
    {
        TRAILER = new byte[]{ -2, 0, 0, 0, 0, 1 };
    }

    public HttpRequest( String serverUrl, byte[] fields, byte flagVal )
    {
        url    = serverUrl;
        flags  = flagVal;
        serial = Builder.nextSerial++;

        if ( null != fields )
        {
            setParam( Builder.fieldsKey, fields );
        }
    }


    /**
     Sets the request parameter with a specific key.
    */
    public final void setParam( Byte tag, Object field )
    {
        requestParams.put( tag, field );
    }


    /**
     Returns the response object with a specific key.
    */
    public final Object getResponseField( Byte code )
    {
        return responseData.get( code );
    }


    /**
     Sends the request and reads the response.
     @return  the resulting status code
    */
    public final int send()
    {
		// Clears any status left over from a previous send of this object.
		status     = 0;

        if ( url == null )
        {
            status = 40;
            return 40;
        }

        openConnections++;
        // Shared by all requests, and reset on each send, so it shows how far the latest send got.
        steps = 0;

        HttpConnection  connection = null;
        OutputStream    oStream    = null;
        InputStream     iStream    = null;

        try
        {
            // Open a connection to the HTTP url.
            connection = (HttpConnection)Connector.open( url );
            steps++;

            // Now populate the parameters and headers appropriately depending on the request type.
			byte[] out = null;

			switch ( requestType )
			{
			case 0:
			case 6:
				out = Builder.encodeRequest( requestParams, false, flags, serial );
				steps++;


				// Push the request.
				connection.setRequestMethod      ( HttpConnection.POST			);
				// Request method and properties must be set before the output stream is opened,
				// while the connection is still in setup state.
				connection.setRequestProperty    ( "Content-Length", Integer.toString(out.length) );
				if ( Builder.keepAlive )
				{
					connection.setRequestProperty( "Connection"  , "Keep-Alive" );
				}
				steps++;

				oStream = connection.openOutputStream();
				steps++;
				oStream.write( out );

				Traffic.lastSendTime = System.currentTimeMillis();
				Traffic.bytesTransferred += out.length;
				steps++;
				break;

			default:
				break;
			}

			// Send the request.
			// HttpConnection.getResponseCode will block until the
			// request is sent and then block further until a response
			// is returned.
			int httpCode = connection.getResponseCode();
			// Milliseconds since the last recorded write, narrowed to short, so anything above
			// 32767 ms wraps around.
			Builder.lastElapsed = (short)(System.currentTimeMillis() - Traffic.lastSendTime);
			steps++;

			switch ( httpCode )
			{
			case HttpConnection.HTTP_OK:
				if ( !readBody )
				{
					// Return immediately without reading.
					status = 0;
					// The finally block still closes the connection, but the redirect and
					// server-status checks below are skipped.
					return 0;
				}

				steps++;
				int responseLength = (int)connection.getLength();
				Traffic.bytesTransferred += responseLength;
				iStream = connection.openInputStream();

				// Deal with the response based on the request type.
				switch ( requestType )
				{
				case 0:
				case 6:
					Builder.readResponse( iStream, responseData, true );
					break;

				default:
					break;
				}
				steps++;
				break;

			// Returns the raw HTTP code directly, so the redirect and server-status checks below
			// never apply to it.
			case HttpConnection.HTTP_UNAVAILABLE:
				status = httpCode;
				return status;

            default:
				status = 42;
            }
        }
        catch ( SecurityException ee )
        {
			// Type 3 requests report 404 for any failure; other types report 203 here and 42 for
			// IOException.
			status = ( requestType == 3 )
				? 404
				: 203;
        }
        catch ( IOException ee )
        {
			status = ( requestType == 3 )
				? 404
				: 42;
        }
        finally
        {
            steps++;

            // Close the open connection and streams.
            try
            {
                if ( iStream!=null   ) iStream.close();
                if ( oStream!=null   ) oStream.close();
            }
            catch ( IOException ignored )
            {
            }

            try
            {
                if ( null != connection ) connection.close();
                // Balances the increment made when sending began.
                openConnections--;
            }
            catch ( IOException ignored )
            {
            }
        }

        // A redirect target marks the request as redirected.
        if ( null != redirectTarget )
        {
            // Overrides every earlier status, including the ones set by the catch blocks.
            status = 41;
        }

        // A status sent by the server replaces 0 only when no transport error or redirect set one
        // first.
        if ( status == 0 && null != responseData.get(Builder.statusKey) )
        {
            status = ((Integer)responseData.get(Builder.statusKey)).intValue();
        }

        return status;
    }
}
