/*
 * Sets up the map activity when it is created: it registers functor collections for mail, SMS and
 * contacts, events, HTTP, GPS, sound and the browser, adds contact address intent processers and
 * activity result handlers, then shows a load animation and starts a loader thread. When loading
 * finishes, the animation is hidden, and the map view becomes the content view only if loading
 * succeeded.
 */
package com.cyvotor.igo.primo;

import android.os.Bundle;
import android.view.Window;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.activityresulthandler.ContactPickerResultHandler;
import com.cyvotor.igo.javaclient.activityresulthandler.EditContactResultHandler;
import com.cyvotor.igo.javaclient.functors.BrowserFunctors;
import com.cyvotor.igo.javaclient.functors.GPSFunctors;
import com.cyvotor.igo.javaclient.functors.IgoEvents;
import com.cyvotor.igo.javaclient.functors.MailSmsContacts;
import com.cyvotor.igo.javaclient.intentprocessers.HTCContactAddressProcesser;
import com.cyvotor.igo.javaclient.intentprocessers.OldFormatContactAddressProcesser;
import com.cyvotor.igo.javaclient.intentprocessers.ViewContactAddressProcesser;

public class PrimoActivity extends IgoActivity
{    
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
       
        // Skip all setup if the activity is already finishing, such as when the base onCreate has
        // called finish().
        if (isFinishing())
        	return;

        // This must come before any content view is set, which here happens only later, in
        // onLoadingFinished.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Kept in a local because the edit contact result handler below needs this same instance.
        MailSmsContacts mailSmsContacts = new MailSmsContacts(this);
        
        registerFunctorCollection( mailSmsContacts );
        registerFunctorCollection( new IgoEvents() );

        registerFunctorCollection( Application.getAntHttpUtility() );
        registerFunctorCollection( new GPSFunctors(this)  );
        
        registerFunctorCollection( Application.getSoundInstance() );
        registerFunctorCollection( new BrowserFunctors(this) );
        
        addIntentProcesser(new ViewContactAddressProcesser(this));
        addIntentProcesser(new OldFormatContactAddressProcesser(this));
        addIntentProcesser(new HTCContactAddressProcesser(this));
        
        addActivityResultHandler(new ContactPickerResultHandler(this));
        addActivityResultHandler(new EditContactResultHandler(this, mailSmsContacts));
        
        registerCommonReceivers();
        
        showLoadAnimation();
        
        // Started last, once all collections, processers and handlers are registered.
        startLoaderThread();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    
	@Override
	protected void onLoadingFinished(boolean success)
	{
		hideLoadAnimation();

		// On failure the animation is still hidden, but no content view is set.
		if (success)
		{
			// Set the content view to the MapView.
			setMapViewAsContentView();

		}
	}
}
