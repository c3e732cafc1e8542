/*
 * Dagger factory for ConfigUrlProvider that calls its no-argument constructor; create returns one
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
public final class ConfigUrlProvider_Factory implements Factory<ConfigUrlProvider> {
  @Override
  public ConfigUrlProvider get() {
    return newInstance();
  }

  public static ConfigUrlProvider_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  // The AppScope name above is only metadata for Dagger; this method itself builds a new provider
  // on every call.
  public static ConfigUrlProvider newInstance() {
    return new ConfigUrlProvider();
  }

  public static final class InstanceHolder {
    static final ConfigUrlProvider_Factory INSTANCE = new ConfigUrlProvider_Factory();

    private InstanceHolder() {}
  }
}
