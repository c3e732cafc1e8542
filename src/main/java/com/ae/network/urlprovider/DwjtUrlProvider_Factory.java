/*
 * Dagger factory for DwjtUrlProvider that calls its no-argument constructor; create returns one
 * shared factory held in a lazily initialized holder class.
 */
package com.ae.network.urlprovider;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("com.ae.common.dependencyinjection.app.AppScope")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DwjtUrlProvider_Factory implements Factory<DwjtUrlProvider> {
  @Override
  public DwjtUrlProvider get() {
    return newInstance();
  }

  public static DwjtUrlProvider_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DwjtUrlProvider newInstance() {
    // Each construction again picks hosts from BuildConfig.Product, appends them to the inherited
    // URL list and sets the base URL from that list's first entry.
    return new DwjtUrlProvider();
  }

  public static final class InstanceHolder {
    static final DwjtUrlProvider_Factory INSTANCE = new DwjtUrlProvider_Factory();

    private InstanceHolder() {}
  }
}
