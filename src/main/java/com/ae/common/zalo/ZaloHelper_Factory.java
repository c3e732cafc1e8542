/*
 * Dagger factory that builds ZaloHelper through its no-argument constructor; create hands out one
 * shared factory, while get and newInstance each return a new ZaloHelper.
 */
package com.ae.common.zalo;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ZaloHelper_Factory implements Factory<ZaloHelper> {
  @Override
  public ZaloHelper get() {
    return newInstance();
  }

  public static ZaloHelper_Factory create() {
    // The JVM initializes the holder class only when it is first touched, so the shared factory is
    // built on the first create call.
    return InstanceHolder.INSTANCE;
  }

  public static ZaloHelper newInstance() {
    return new ZaloHelper();
  }

  public static final class InstanceHolder {
    static final ZaloHelper_Factory INSTANCE = new ZaloHelper_Factory();

    private InstanceHolder() {}
  }
}
