/*
 * Turns on content-provider installation in each test's environment before the usual Robolectric
 * setup runs, so providers declared in the manifest exist when the Application is created.
 */
package com.drabelix.aussiebargain.aussiebargain;

import java.lang.reflect.Method;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * RobolectricTestRunner that also creates the ContentProviders declared in the app's
 * AndroidManifest.xml when it creates the Application, as a device does. Robolectric 4.18.1 has
 * the code for it (AndroidTestEnvironment.setInstallContentProviders) but leaves it off.
 */
public class ProviderInstallingTestRunner extends RobolectricTestRunner {
  public ProviderInstallingTestRunner(Class<?> testClass) throws InitializationError {
    super(testClass);
  }

  @Override
  protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod)
      throws Throwable {
    // The environment's type is not imported here, so the setter is found and called by
    // reflection. If the method is missing, getMethod throws NoSuchMethodException and the test
    // fails before it starts.
    Object env = ((AndroidSandbox) sandbox).getTestEnvironment();
    env.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(env, true);
    // The flag is set before super.beforeTest, because that is where the Application is set up.
    super.beforeTest(sandbox, method, bootstrappedMethod);
  }
}
