package zendania.ssl;

// Client validation is still pending

public class ClientValidationPendingException extends ClientValidationException
{
	public ClientValidationPendingException(String message)
	{
		super(message);
	}
	
}
