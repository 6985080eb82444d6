package zendania.ssl;

// Client validation failed because the device was not found

public class ClientValidationDeviceNotFoundException extends ClientValidationException
{
	public ClientValidationDeviceNotFoundException(String message)
	{
		super(message);
	}
	
}
