package zendania.ssl;

// Client certificate is denied by server occurred during SSL certificate validation

public class ClientValidationRejectedException extends ClientValidationException
{
	public ClientValidationRejectedException(String message)
	{
		super(message);
	}
	
}
