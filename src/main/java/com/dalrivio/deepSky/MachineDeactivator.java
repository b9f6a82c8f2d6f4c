/*
 * De-activates a machine code on the license server when the local license file decrypts to a
 * valid license. deactivateMachine reads the file's last line, decrypts it with LicenseCipher and
 * CipherKey, splits it into fields and, if the sixth matches the expected key mode, asks a
 * LicenseClient to verify the license. Only when that client reports being online and verified
 * does a second client, which also carries the machine code, perform the de-activation. A missing
 * file, a key mismatch, an offline or unverified state and read or decryption errors each show a
 * warning dialog and return false.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

class MachineDeactivator {

    private ImageIcon splashImage;
    private File lFile;
    private int machineCode;
    
    /**
     * owner is only null-checked and is not kept.
     */
    MachineDeactivator(LicenseManager owner, ImageIcon splashImage, File lFile, int machineCode) {
        Objects.requireNonNull(owner);
        this.splashImage = splashImage;
        this.lFile = lFile;
        this.machineCode = machineCode;
    }
    
    /**
     * Stays false unless the de-activation request itself reports success.
     */
    final Boolean deactivateMachine() {
        
        boolean deactivated = false;
        
        if (lFile.exists()) {
            
            BufferedReader readIn = null;
            try {
                // Read the same way as in LicenseManager.checkLicense: only the last line is kept
                // and decrypted.
                readIn = new BufferedReader(new InputStreamReader(new FileInputStream(lFile), AstroPixelProcessor.encoding));
                //keep the last line read
                String lineIn = "";
                String line = null;
                try {
                    while (((line = readIn.readLine()) != null)) {
                        lineIn = line;
                    }
                    String key = CipherKey.getKey();
                    LicenseCipher kGen = new LicenseCipher();
                    
                    //will raise error if mismatch
                    String regLicense = kGen.decrypt(key, lineIn);
                    kGen = null;
                    key = null;
                    //now parse the string and store
                    String[] licenseFields = regLicense.split(" d abcdefgh g ");
                    regLicense = null;
                    // The first five fields are sent to the server unchanged; the sixth is only
                    // compared locally.
                    String registeredName = licenseFields[0];
                    String emailAddress = licenseFields[1];
                    String serial = licenseFields[2];
                    String lPath = licenseFields[3];
                    String submittalTime = licenseFields[4];
                    String keyMode = licenseFields[5];
                    licenseFields = null;
                    //-----------------------
                    
                    //check key mode -- if ok then OK !
                    if (keyMode.equals("dfsdfsyd73jdfhsd3hdfasdfdfe6r23hdjfalsdfya7dfjadfbdf45345FGAHYSD8ddusdfga7dfGSYGadfdsf372j3hd8fs832h342387dfhasldfha98f31j2341l23j4hef7asd8f7sdfhqwjrhq238rdfdhjddjfsdf823rhjadf8sd23jrhd8fasdkjh3r923sdfhasdf3rdfjasdfkadfdfasdfasd383h2jfiepw2hduw72uah2ye718q")) {
                        // This first request only checks the license; isOnline and isVerified are
                        // both read from this one client.
                        LicenseClient verifyClient = new LicenseClient(new String[] {"verifyLicenseMode", registeredName,
                                emailAddress, serial, lPath, submittalTime});
                        boolean online = verifyClient.isOnline();
                        boolean licenseVerified = verifyClient.isVerified();
                        
                        //de-activate this machine once the license is verified online
                        if (online && licenseVerified) {
                            // The second request carries the same five fields plus the machine
                            // code as decimal text, so 1234 is sent as "1234".
                            deactivated = (new LicenseClient(new String[] {"disableActivatedMachineMode", registeredName,
                                    emailAddress, serial, lPath, submittalTime, Integer.toString(this.machineCode)}).isMachineDeactivated());
                        } else if (!online) {
                            showNotOnline(this.splashImage);
                        } else {
                            //failure
                            showDeactivationFailed(this.splashImage);
                        }
                    } else {
                        // The key mode does not match, so nothing is sent to the server.
                        showDeactivationFailed(this.splashImage);
                    }
                    //-----------------------
                    
                } finally {
                    //close the reader
                    readIn.close();
                    
                }
            } catch (IOException | InvalidKeyException | NoSuchAlgorithmException |
                    InvalidKeySpecException | NoSuchPaddingException |
                    InvalidAlgorithmParameterException | IllegalBlockSizeException |
                    BadPaddingException ex) {
                // Read, key and decryption errors, including an IOException from close in the
                // finally, end with a failure notice and false.
                showDeactivationFailed(this.splashImage);
                
            }
            
        } else {
            // No license file, so there is nothing to send.
            showDeactivationFailed(this.splashImage);
        }
        return deactivated;
    }
    
    /**
     * Warning dialog shown through LicenseManager.showDialog, with its lines joined by the
     * platform line separator.
     */
    private static void showDeactivationFailed(Icon image) {
        LicenseManager.showDialog("Computer de-activation is not possible!", 
          "The computer de-activation is not possible at the moment." + System.lineSeparator()
          + System.lineSeparator() + "Please make sure that the computer has an online connection to the internet"
          + System.lineSeparator() + "and try again." + System.lineSeparator() + System.lineSeparator()
          + "If the de-activation still does not work," + System.lineSeparator() + "please contact support at:"
          + System.lineSeparator() + System.lineSeparator() + "support@company.example", 
          image, JOptionPane.WARNING_MESSAGE);
    }
    
    /**
     * Shown only when the verify request reports no online connection.
     */
    private static void showNotOnline(Icon image) {
        LicenseManager.showDialog("Computer is not online ?", 
          "This computer does not seem to have an " + System.lineSeparator()
          + "online connection to the internet at the moment." + System.lineSeparator() + System.lineSeparator()
          + "Therefore, the computer de-activation is not possible at the moment.", 
          image, JOptionPane.WARNING_MESSAGE);
    }
    
}
