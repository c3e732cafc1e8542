package com.ae.common.dependencyinjection.app

import javax.inject.Scope

/**
 * One instance for the whole application: held once by the application's component.
 */
@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class AppScope
