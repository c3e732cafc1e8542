package com.ae.portal;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.ae.common.device.DeviceHelper;
import com.ae.common.firebase.FirebaseHelper;
import com.ae.common.google.GoogleHelper;
import com.ae.common.line.LineHelper_Factory;
import com.ae.common.zalo.ZaloHelper_Factory;
import com.ae.portal.dialogs.DialogsNavigator;

/**
 * Written in place of the base class that Hilt's processor generates: it injects MainActivity
 * through MainActivity_MembersInjector before onCreate, and hands out the application's
 * ViewModel factory.
 */
public abstract class Hilt_MainActivity extends AppCompatActivity {

	private boolean injected = false;

	Hilt_MainActivity() {
		super();
		addOnContextAvailableListener(context -> inject());
	}

	protected void inject() {
		if (!injected) {
			injected = true;
			MainActivity_MembersInjector.create(
					FirebaseHelper::new,
					() -> new DialogsNavigator(this),
					GoogleHelper::new,
					LineHelper_Factory.create(),
					ZaloHelper_Factory.create(),
					DeviceHelper::new
			).injectMembers((MainActivity) this);
		}
	}

	@NonNull
	@Override
	public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
		return ((Hilt_AeApplication) getApplication()).viewModelFactory;
	}
}
