package com.selranex.socketjw;

import com.Log;

/**
 * Rereads the configuration named by one changed file. Each check is separate, so a name holding
 * several markers triggers every matching reload.
 */
public final class ConfigReloadTask implements Runnable {

    private String changedFile = "";
    private String certPass = "";
    private String storePass = "";
    private String oldCertPass = "";
    private String oldStorePass = "";

    /**
     * changedFile must not be null, because run() calls indexOf on it. An empty new password means
     * no change for that password.
     */
    public ConfigReloadTask(String changedFile, String certPass, String storePass, String oldCertPass,
                             String oldStorePass) {

        this.changedFile = changedFile;
        this.certPass = certPass;
        this.storePass = storePass;
        this.oldCertPass = oldCertPass;
        this.oldStorePass = oldStorePass;

    }

    @Override
    public final void run() {

        // Both the underscore and the dot spelling count. The same marker in
        // NSIOServer.lockConfigPath blocks the reload and only logs it.
        if (changedFile.indexOf("headers_bin") >= 0 || changedFile.indexOf("headers.bin") >= 0) {

            if (NSIOServer.lockConfigPath.indexOf("headers_bin") < 0
                               && NSIOServer.lockConfigPath.indexOf("headers.bin") < 0) {
                Log.log("Reread headers.bin configuration.");
                NSIOServer.loadHeaders();
            } else {
                Log.log("Rereading headers.bin configuration locked!");
            }

        }

        if (changedFile.indexOf("rdgp_bin") >= 0 || changedFile.indexOf("rdgp.bin") >= 0) {
            if (NSIOServer.lockConfigPath.indexOf("rdgp_bin") < 0
                    && NSIOServer.lockConfigPath.indexOf("rdgp.bin") < 0) {
                Log.log("Reread rdgp.bin configuration.");
                NSIOServer.loadRdgConfig();
            } else {
                Log.log("Rereading rdgp.bin configuration locked!");
            }
        }

        if (changedFile.indexOf("balance_bin") >= 0 || changedFile.indexOf("balance.bin") >= 0) {
            if (NSIOServer.lockConfigPath.indexOf("balance_bin") < 0
                   && NSIOServer.lockConfigPath.indexOf("balance.bin") < 0) {
                Log.log("Reread balance.bin configuration.");
                NSIOServer.runCgiTask();
            } else {
                Log.log("Rereading balance.bin configuration locked!");
            }

        }

        if (changedFile.indexOf("rdplist_bin") >= 0 || changedFile.indexOf("rdplist.bin") >= 0) {

            if (NSIOServer.lockConfigPath.indexOf("rdplist_bin") < 0
                   && NSIOServer.lockConfigPath.indexOf("rdplist.bin") < 0) {
                Log.log("Reread rdplist.bin configuration.");
                NSIOServer.loadRdpList();
            } else {
                Log.log("Rereading rdplist.bin configuration locked!");
            }

        }

        if (changedFile.indexOf("settings_bin") >= 0 || changedFile.indexOf("settings.bin") >= 0) {
            if (NSIOServer.lockConfigPath.indexOf("settings_bin") < 0
                   && NSIOServer.lockConfigPath.indexOf("settings.bin") < 0) {
                Log.log("Reread settings.bin configuration.");
                NSIOServer.loadSettings(false);
            } else {
                Log.log("Rereading settings.bin configuration locked!");
            }
        }

        if (changedFile.indexOf("printer_bin") >= 0 || changedFile.indexOf("printer.bin") >= 0) {
            if (NSIOServer.lockConfigPath.indexOf("printer_bin") < 0
                   && NSIOServer.lockConfigPath.indexOf("printer.bin") < 0) {
                Log.log("Reread printer.bin configuration.");
                NSIOServer.runBackgroundTask();
            } else {
                Log.log("Rereading printer.bin configuration locked!");
            }
        }

        // The reread below runs even when no password was given or a password change was refused;
        // only a "cert_jks" or "cert.jks" marker in lockConfigPath stops it.
        if (changedFile.indexOf("cert_jks") >= 0 || changedFile.indexOf("cert.jks") >= 0) {
            // Passwords are only touched when at least one new value is non-empty.
            if ((certPass != null && certPass.length() > 0)
                   || (storePass != null && storePass.length() > 0)) {

                // set and sync store pass and/or cert pass

                synchronized (NSIOServer.keyLock) {

                    // A new cert pass is taken only when the old one given equals the current
                    // KeyMaterial.keyPassword, the new one is non-empty and "lock_key_pass" is absent from
                    // lockConfigPath. A mismatch is logged; a lock is not.
                    if (oldCertPass != null
                             && org.jboss.netty.a.b.KeyMaterial.keyPassword.equals(oldCertPass)
                             && certPass.length() > 0
                             && NSIOServer.lockConfigPath.indexOf("lock_key_pass") < 0) {
                        org.jboss.netty.a.b.KeyMaterial.keyPassword = certPass;
                        Log.log("New cert pass set!");
                    } else
                        if (oldCertPass != null
                             && !org.jboss.netty.a.b.KeyMaterial.keyPassword.equals(oldCertPass)) {
                        Log.log("Cert pass does not match with old!");
                    }

                    // Same rule for the store pass: old value must equal KeyMaterial.storePassword, the new one must
                    // be non-empty and "lock_store_pass" must be absent.
                    if (oldStorePass != null
                             && org.jboss.netty.a.b.KeyMaterial.storePassword.equals(oldStorePass)
                             && storePass.length() > 0
                             && NSIOServer.lockConfigPath.indexOf("lock_store_pass") < 0) {
                        org.jboss.netty.a.b.KeyMaterial.storePassword = storePass;
                        Log.log("New store pass set!");
                    } else
                        if (oldStorePass != null
                               && !org.jboss.netty.a.b.KeyMaterial.storePassword.equals(oldStorePass)) {
                        Log.log("Store pass does not match with old!");
                    }

                }
            }

            if (NSIOServer.lockConfigPath.indexOf("cert_jks") < 0
                   && NSIOServer.lockConfigPath.indexOf("cert.jks") < 0) {
                org.jboss.netty.a.b.KeyReload.reload();
            } else {
                Log.log("Rereading cert.jks locked!");
            }
        }

    }

}
