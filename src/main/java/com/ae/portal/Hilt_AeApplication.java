/*
 * Builds two app-wide URL providers and a ViewModel factory that creates ViewModels from them.
 * DoubleCheck caches the first instance each provider makes, so every LandingViewModel gets the
 * same ConfigUrlProvider and DwjtUrlProvider.
 */
package com.ae.portal;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.ae.network.urlprovider.ConfigUrlProvider;
import com.ae.network.urlprovider.ConfigUrlProvider_Factory;
import com.ae.network.urlprovider.DwjtUrlProvider;
import com.ae.network.urlprovider.DwjtUrlProvider_Factory;
import com.ae.portal.viewmodel.LandingViewModel;
import com.ae.portal.viewmodel.MainViewModel;

import dagger.internal.DoubleCheck;
import dagger.internal.Provider;

/**
 * Written in place of the base class that Hilt's processor generates: it holds the app-scoped
 * providers once and the ViewModel factory that both activities use.
 */
public abstract class Hilt_AeApplication extends Application {

	public final Provider<ConfigUrlProvider> configUrlProvider =
			DoubleCheck.provider(ConfigUrlProvider_Factory.create());

	public final Provider<DwjtUrlProvider> dwjtUrlProvider =
			DoubleCheck.provider(DwjtUrlProvider_Factory.create());

	public final ViewModelProvider.Factory viewModelFactory = new ViewModelProvider.Factory() {
		@NonNull
		@Override
		@SuppressWarnings("unchecked")
		public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
			// Classes are compared exactly, so a subclass of either ViewModel falls through to the
			// exception.
			if (modelClass == LandingViewModel.class) {
				return (T) new LandingViewModel(configUrlProvider.get(), dwjtUrlProvider.get());
			}
			if (modelClass == MainViewModel.class) {
				return (T) new MainViewModel();
			}
			// Any class other than these two fails at creation time, naming that class in the
			// message.
			throw new IllegalArgumentException("Unknown ViewModel " + modelClass.getName());
		}
	};
}
