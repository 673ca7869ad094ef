/*
 * Process-wide access point: one eagerly created instance hands out the application context, the
 * roster singleton and a single MessageService shared by every caller of getAppServices.
 */
package aa;

import android.content.Context;

import app.AppRuntime;
import fa.RosterManager;

public class AppServices
{
	private static final AppServices INSTANCE = new AppServices();
	private final MessageService messageService = new MessageService();

	public static AppServices getAppServices()
	{
		return INSTANCE;
	}

	public static Context getContext()
	{
		return AppRuntime.getContext();
	}

	public RosterManager roster()
	{
		return RosterManager.getInstance();
	}

	public MessageService messageService()
	{
		return messageService;
	}
}
