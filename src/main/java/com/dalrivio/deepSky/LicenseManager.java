/*
 * Checks, verifies or de-activates a license depending on which of three mode strings the
 * constructor receives, and records the outcome in the public licensed, verified or disabled
 * flags. checkLicense first deletes two older license file names in the user's home folder, then
 * works on the current file. In activation mode it decrypts the file's last line with
 * LicenseCipher and CipherKey and compares the sixth delimited field to an expected string,
 * running LicenseActivator when the license is missing or invalid and deleteInvalid is set.
 * Verification and de-activation are handed to LicenseVerifier and MachineDeactivator, which
 * receive this instance, the logo icon and the license file.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class LicenseManager {
    
    //UTC
    public static final TimeZone utcZone = TimeZone.getTimeZone("UTC");
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Assigned only in activation mode; the verify and disable modes leave it false.
     */
    public boolean licensed = false;
    /**
     * Assigned only in verification mode, from LicenseVerifier.verify().
     */
    public boolean verified = false;
    
    /**
     * Field separator of a decrypted license; String.split reads it as a regular expression, but
     * it holds only letters and spaces, so it matches literally.
     */
    private final static String stringDelimiter = " d abcdefgh g ";
    
    //expected key mode of a valid decrypted license
    private static final String decryptVerificationString = "dfsdfsyd73jdfhsd3hdfasdfdfe6r23hdjfalsdfya7dfjadfbdf45345FGAHYSD8ddusdfga7dfGSYGadfdsf372j3hd8fs832h342387dfhasldfha98f31j2341l23j4hef7asd8f7sdfhqwjrhq238rdfdhjddjfsdf823rhjadf8sd23jrhd8fasdkjh3r923sdfhasdf3rdfjasdfkadfdfasdfasd383h2jfiepw2hduw72uah2ye718q";
    /**
     * The three mode strings are compared with equals against licenseMode; any other value makes
     * checkLicense do nothing beyond loading the logo and deleting the old files.
     */
    public static final String activateString = "justy13fghkgergh4930jkglsdkfjsdngt";
    public static final String verifyString = "justy43sdhfsd829sdfhkjfslek7402jgr";
    public static final String disableMachineString = "justy81dfgsdfg049573ksjdh039dkjr04";
    /**
     * Already ends in the platform file separator, so the file names below are simply appended to
     * it.
     */
    private static final String userHomeDir = System.getProperty("user.home") + System.getProperty("file.separator");
    private static final String oldlicenseFileName = userHomeDir + ".APPLicense";
    private static final String alsoOldlicenseFileName = userHomeDir + ".AstroPixelProcessorLicense";
    private static final String licenseFileName = userHomeDir + "APP-License.lic";
    
    public String[] labels;
    public String[][] table;
    //set when the machine de-activation succeeded
    public boolean disabled;
    private String licenseMode;
    /**
     * When true, activation mode skips an existing file and takes the same path as a missing one.
     */
    private boolean ignoreLicense;
    /**
     * Handed to MachineDeactivator; after a successful de-activation the local file is deleted
     * only if this equals expectedMachineCode.
     */
    private int machineCode;
    private int expectedMachineCode;
    /**
     * Only forwarded to LicenseVerifier.
     */
    private boolean offlineAllowed;
    
    /**
     * In activation mode, picks between just setting licensed to false and deleting the file and
     * running LicenseActivator when the license is missing or invalid.
     */
    boolean deleteInvalid;
    
    public LicenseManager(boolean passedDeleteInvalid, String passedLicenseMode, boolean passedIgnoreLicense, int passedMachineCode, int passedExpectedMachineCode, boolean passedOfflineAllowed) {
        this.deleteInvalid = passedDeleteInvalid;
        this.licenseMode = passedLicenseMode;
        this.ignoreLicense = passedIgnoreLicense;
        this.machineCode = passedMachineCode;
        this.expectedMachineCode = passedExpectedMachineCode;
        this.offlineAllowed = passedOfflineAllowed;
    }

    
    /**
     * Runs the check for the mode given to the constructor. InterruptedException comes from the
     * Thread.sleep between delete attempts.
     */
    protected void checkLicense() throws InterruptedException {
        //get application image
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        BufferedImage b = null;
        // An IOException while reading the logo is ignored, leaving b null.
        try {
            InputStream bIn = cl.getResourceAsStream("AstroPixelProcessorLogo.png");
            b = ImageIO.read(bIn);
            bIn.close();
            bIn = null;
        } catch (IOException ex) {
        }
        // This icon is handed to every helper class for its dialogs.
        ImageIcon splashImage = new ImageIcon(b);
        
        //OPTIONS based on passed licenseMode:
        //- Activation (licenseMode = activateString): check the license file, activate again if needed
        //- Verification (licenseMode = verifyString): verify the license
        //- Disable Machine (licenseMode = disableMachineString): de-activate this machine
        
        //delete any old license files first
        File lFile = new File(oldlicenseFileName);
        // Both older file names are removed in every mode, before the mode is looked at.
        if (lFile.exists()) {
            lFile.delete();
        }
        lFile = new File(alsoOldlicenseFileName);
        if (lFile.exists()) {
            lFile.delete();
        }
        
        //new license mode
        lFile = new File(licenseFileName);
        if (this.licenseMode.equals(activateString)) {
            // With ignoreLicense set, an existing file goes to the else branch below as if it were
            // missing.
            if ((lFile.exists()) && (!this.ignoreLicense)) {
                
                BufferedReader readIn = null;
                try {
                    // Decoded with the application's encoding.
                    readIn = new BufferedReader(new InputStreamReader(new FileInputStream(lFile), AstroPixelProcessor.encoding));
                    //keep the last line read
                    String lineIn = "";
                    // Only the last line of the file counts; an empty file leaves lineIn as the
                    // empty string, which is then passed to decrypt.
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
                        String[] licenseFields = regLicense.split(stringDelimiter);
                        regLicense = null;
                        String keyMode = null;
                        if ((licenseFields != null) && (licenseFields.length > 5)) {
                            if (licenseFields[5] != null) {
                                keyMode = licenseFields[5];
                            }
                        }
                        licenseFields = null;
                        //-----------------------
                        
                        if (keyMode == null) {
                            //too few fields in the decrypted license
                            if (!this.deleteInvalid) {
                                this.licensed = false;
                            } else {
                                //retry deleting the license file a few times
                                boolean deleted = false;
                                int destroys = 0;
                                // Tries to delete up to four times, sleeping 100 ms after each
                                // try, even a successful one. Example: four failures give destroys
                                // 1, 2, 3, 4, and at 4 the loop stops with the file possibly still
                                // present.
                                while (!deleted) {
                                    deleted = lFile.delete();
                                    Thread.sleep(100);
                                    destroys++;
                                    if (destroys > 3) {
                                        deleted = true;
                                    }
                                }
                                // Activation runs whether or not the delete succeeded; its result
                                // becomes licensed.
                                this.licensed = (new LicenseActivator(this, splashImage, lFile)).activate();
                            }
                        } else {
                            //check key mode -- if ok then OK !
                            if (keyMode.equals(decryptVerificationString)) {
                                //OK
                                this.licensed = true;
                            } else {
                                // A wrong key mode is handled the same way as too few fields.
                                if (!this.deleteInvalid) {
                                    this.licensed = false;
                                } else {
                                    //retry deleting the license file a few times
                                    boolean deleted = false;
                                    int destroys = 0;
                                    while (!deleted) {
                                        deleted = lFile.delete();
                                        Thread.sleep(100);
                                        destroys++;
                                        if (destroys > 3) {
                                            deleted = true;
                                        }
                                    }
                                    this.licensed = (new LicenseActivator(this, splashImage, lFile)).activate();
                                }
                            }
                        }
                        //-----------------------
                        keyMode = null;
                        lineIn = null;
                    } finally {
                        //close the reader
                        readIn.close();
                        
                    }
                } catch (IOException | InvalidKeyException | NoSuchAlgorithmException | 
                        InvalidKeySpecException | NoSuchPaddingException | 
                        InvalidAlgorithmParameterException | IllegalBlockSizeException | 
                        BadPaddingException | IllegalArgumentException ex) {
                    // Read, key, decryption and argument errors, including an IOException from
                    // close in the finally, all take the invalid-license path.
                    if (!this.deleteInvalid) {
                        this.licensed = false;
                    } else {
                        //retry deleting the license file a few times
                        boolean deleted = false;
                        int destroys = 0;
                        while (!deleted) {
                            deleted = lFile.delete();
                            Thread.sleep(100);
                            destroys++;
                            if (destroys > 3) {
                                deleted = true;
                            }
                        }
                        this.licensed = (new LicenseActivator(this, splashImage, lFile)).activate();
                    }
                }
                //-----------------------
            } else {
                // No usable file: without deleteInvalid licensed is just false, otherwise
                // activation starts at once with no delete.
                if (!this.deleteInvalid) {
                    this.licensed = false;
                } else {
                    this.licensed = (new LicenseActivator(this, splashImage, lFile)).activate();
                    }
            }
        } else if (this.licenseMode.equals(verifyString)) {
            // Verification leaves licensed alone; only verified is set.
            this.verified = (new LicenseVerifier(this, splashImage, lFile, offlineAllowed)).verify();
            
        } else if (this.licenseMode.equals(disableMachineString)) {
            // The result lands in disabled whether or not it concerns this machine's code.
            this.disabled = (new MachineDeactivator(this, splashImage, lFile, machineCode)).deactivateMachine();
            //if this machine was de-activated, delete the license file
            if ((this.disabled) && (this.expectedMachineCode == this.machineCode)) {
                boolean deleted = false;
                int destroys = 0;
                while (!deleted) {
                    deleted = lFile.delete();
                    Thread.sleep(100);
                    destroys++;
                    if (destroys > 3) {
                        deleted = true;
                    }
                }
            }
        }
        
        splashImage = null;
        lFile = null;
        
    }
    
    /*
    Strips non-alphanumeric characters from a key, inserts dashes
    and capitalizes the first character
    */
    static String formatKey(String key) {
        // Removes everything but ASCII letters and digits first, so dashes or spaces in the input
        // don't shift the groups.
        String output = key.replaceAll("[^a-zA-Z0-9]","");
        
        // Dashes go in from the rightmost position leftward, so each insertion leaves the earlier
        // indices in place; positions 14, 10, 6 and 2 give groups of 2, 4, 4, 4 and the rest.
        // Example: the 18 characters ab12cd34ef56gh78xy become ab-12cd-34ef-56gh-78xy.
        if (output.length() > 14) {
            output = output.substring(0, 14) + '-' + output.substring(14);
        }
        if (output.length() > 10) {
            output = output.substring(0, 10) + '-' + output.substring(10);
        }
        if (output.length() > 6) {
            output = output.substring(0, 6) + '-' + output.substring(6);
        }
        // Each check uses the length after the dashes to its right were added. Example: abc has
        // length 3, so only this step applies and it becomes ab-c.
        if (output.length() > 2) {
            output = output.substring(0, 2) + '-' + output.substring(2);
        }
        // The whole key is lowercased before the first character is uppercased, so ab-12CD ends as
        // Ab-12cd.
        output = output.toLowerCase().trim();
        if (output.length() > 1) {
            output = output.substring(0, 1).toUpperCase() + output.substring(1);
        }
        
        
        return output;
    }
    
    /**
     * Wraps the message in a text area from TextAreaFactory and shows a modal message dialog over
     * the main frame with the given title, type and icon.
     */
    public static void showDialog(String title, String message, Icon image, int messageType) {
        JTextArea gaugeArea = com.dalrivio.tools.TextAreaFactory.createTextArea(message);
        
        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, gaugeArea, title, messageType, image);
        
        gaugeArea = null;

    }
    
}
