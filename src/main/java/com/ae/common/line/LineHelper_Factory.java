/*
 * Dagger factory that builds LineHelper through its no-argument constructor; create hands out one
 * shared factory, while get and newInstance each return a new LineHelper.
 */
package com.ae.common.line;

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
public final class LineHelper_Factory implements Factory<LineHelper> {
  @Override
  public LineHelper get() {
    return newInstance();
  }

  public static LineHelper_Factory create() {
    // The JVM initializes the holder class only when it is first touched, so the shared factory is
    // built on the first create call.
    return InstanceHolder.INSTANCE;
  }

  public static LineHelper newInstance() {
    return new LineHelper();
  }

  public static final class InstanceHolder {
    static final LineHelper_Factory INSTANCE = new LineHelper_Factory();

    private InstanceHolder() {}
  }
}
