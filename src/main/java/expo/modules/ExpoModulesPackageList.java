/*
 * Returns two fixed lists: a static one holding a single CallExperiencePackage instance, and an
 * instance method naming two module classes, which the delegate wrapper builds through their
 * no-argument constructors.
 */
package expo.modules;

import expo.modules.core.interfaces.Package;
import expo.modules.kotlin.modules.Module;
import java.util.Arrays;
import java.util.List;

/** The app's Expo modules and packages, as Expo's autolinking generates this list. */
public class ExpoModulesPackageList {
  public static List<Package> getPackageList() {
    return Arrays.<Package>asList(new expo.modules.callexperience.CallExperiencePackage());
  }

  public List<Class<? extends Module>> getModulesList() {
    return Arrays.<Class<? extends Module>>asList(
        expo.modules.audioplaybackcapture.AudioPlaybackCaptureModule.class,
        expo.modules.callexperience.CallExperienceModule.class);
  }
}
