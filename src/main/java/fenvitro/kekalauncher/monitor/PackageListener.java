/*
 * Callbacks for package added, changed and removed events, each given a package name.
 */
package fenvitro.kekalauncher.monitor;

public interface PackageListener {
    void onPackageAdded(String packageName);
    void onPackageChanged(String packageName);
    void onPackageRemoved(String packageName);
}
