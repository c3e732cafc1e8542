/*
 * Dagger members injector for MainActivity. It holds one Provider per injected field and, in
 * injectMembers, asks each provider for a value and writes it straight into the matching
 * MainActivity field. The static inject methods each set one field and can be called on their own;
 * create and the constructor only store the providers. MainActivity's fields must stay reachable
 * from this package and keep the names recorded in InjectedFieldSignature, or these assignments
 * stop compiling.
 */
package com.ae.portal;

import com.ae.common.device.DeviceHelper;
import com.ae.common.firebase.FirebaseHelper;
import com.ae.common.google.GoogleHelper;
import com.ae.common.line.LineHelper;
import com.ae.common.zalo.ZaloHelper;
import com.ae.portal.dialogs.DialogsNavigator;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;

@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  // Providers are stored as given and not asked for values until injectMembers runs.
  private final Provider<FirebaseHelper> firebaseHelperProvider;

  private final Provider<DialogsNavigator> dialogsNavigatorProvider;

  private final Provider<GoogleHelper> googleHelperProvider;

  private final Provider<LineHelper> lineHelperProvider;

  private final Provider<ZaloHelper> zaloHelperProvider;

  private final Provider<DeviceHelper> deviceHelperProvider;

  public MainActivity_MembersInjector(Provider<FirebaseHelper> firebaseHelperProvider,
      Provider<DialogsNavigator> dialogsNavigatorProvider,
      Provider<GoogleHelper> googleHelperProvider, Provider<LineHelper> lineHelperProvider,
      Provider<ZaloHelper> zaloHelperProvider, Provider<DeviceHelper> deviceHelperProvider) {
    this.firebaseHelperProvider = firebaseHelperProvider;
    this.dialogsNavigatorProvider = dialogsNavigatorProvider;
    this.googleHelperProvider = googleHelperProvider;
    this.lineHelperProvider = lineHelperProvider;
    this.zaloHelperProvider = zaloHelperProvider;
    this.deviceHelperProvider = deviceHelperProvider;
  }

  // Static entry point that does the same as the constructor, taking the six providers in the same
  // order.
  public static MembersInjector<MainActivity> create(
      Provider<FirebaseHelper> firebaseHelperProvider,
      Provider<DialogsNavigator> dialogsNavigatorProvider,
      Provider<GoogleHelper> googleHelperProvider, Provider<LineHelper> lineHelperProvider,
      Provider<ZaloHelper> zaloHelperProvider, Provider<DeviceHelper> deviceHelperProvider) {
    return new MainActivity_MembersInjector(firebaseHelperProvider, dialogsNavigatorProvider,
        googleHelperProvider, lineHelperProvider, zaloHelperProvider, deviceHelperProvider);
  }

  // Calls get on every provider each time, in the fixed order Firebase, dialogs navigator, Google,
  // Line, Zalo, device; if one provider throws, the fields after it stay unset.
  @Override
  public void injectMembers(MainActivity instance) {
    injectFirebaseHelper(instance, firebaseHelperProvider.get());
    injectDialogsNavigator(instance, dialogsNavigatorProvider.get());
    injectGoogleHelper(instance, googleHelperProvider.get());
    injectLineHelper(instance, lineHelperProvider.get());
    injectZaloHelper(instance, zaloHelperProvider.get());
    injectDeviceHelper(instance, deviceHelperProvider.get());
  }

  // Plain field assignment; the annotation records which MainActivity field this method writes.
  @InjectedFieldSignature("com.ae.portal.MainActivity.firebaseHelper")
  public static void injectFirebaseHelper(MainActivity instance, FirebaseHelper firebaseHelper) {
    instance.firebaseHelper = firebaseHelper;
  }

  @InjectedFieldSignature("com.ae.portal.MainActivity.dialogsNavigator")
  public static void injectDialogsNavigator(MainActivity instance,
      DialogsNavigator dialogsNavigator) {
    instance.dialogsNavigator = dialogsNavigator;
  }

  @InjectedFieldSignature("com.ae.portal.MainActivity.googleHelper")
  public static void injectGoogleHelper(MainActivity instance, GoogleHelper googleHelper) {
    instance.googleHelper = googleHelper;
  }

  @InjectedFieldSignature("com.ae.portal.MainActivity.lineHelper")
  public static void injectLineHelper(MainActivity instance, LineHelper lineHelper) {
    instance.lineHelper = lineHelper;
  }

  @InjectedFieldSignature("com.ae.portal.MainActivity.zaloHelper")
  public static void injectZaloHelper(MainActivity instance, ZaloHelper zaloHelper) {
    instance.zaloHelper = zaloHelper;
  }

  @InjectedFieldSignature("com.ae.portal.MainActivity.deviceHelper")
  public static void injectDeviceHelper(MainActivity instance, DeviceHelper deviceHelper) {
    instance.deviceHelper = deviceHelper;
  }
}
