/*
 * Decrypts the last line of the license file with CipherKey's key, splits it into name, type,
 * code, expiry date, email and passphrase, and checks the passphrase before asking the license
 * server about the license through LicenseClient. When the server verifies it, the server's type,
 * expiry date and activated machines are copied into the LicenseManager's labels and table fields,
 * and the file is re-encrypted if the server's type or expiry differ from the stored ones. Without
 * a connection, only a non-trial license whose expiry date is still in the future is accepted from
 * the file alone. Failures set LicenseWorker.checkFinished and, when the manager's deleteInvalid
 * flag is set, delete the file (except as noted) and show a failure dialog unless quiet; the final
 * result is also copied into static flags of FrameListUpdater and FrameLoader.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.frameDetails.FrameListUpdater;
import com.dalrivio.imageLoaders.FrameLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.util.Date;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.swing.ImageIcon;

class LicenseVerifier
{
    /**
     * Owning manager; verify writes its labels and table fields and reads its deleteInvalid flag.
     */
    final LicenseManager context;
    private ImageIcon icon = null;
    /**
     * When true, showVerificationFailed shows nothing, though the file can still be deleted.
     */
    private boolean quiet = false;
    private File licenseFile = null;

    /** Verified License Flag */
    private boolean verified = false;

    /** Create a LicenseVerifier instance
     * 
     * @param context the owning license manager
     * @param icon icon shown in the dialogs
     * @param licenseFile file holding the encrypted license
     * @param quiet suppresses the verification failure dialog
     */
    LicenseVerifier(LicenseManager context, ImageIcon icon, File licenseFile, boolean quiet)
    {
        Objects.requireNonNull(context);
        this.context = context;
        this.icon = icon;
        this.licenseFile = licenseFile;
        this.quiet = quiet;
    }
    
    /**
     * Returns a boxed Boolean that is never null here; InterruptedException can only come from the
     * sleeps in the delete retry loops.
     */
    final Boolean verify() throws InterruptedException
    {
        this.verified = false;

        String licenseFileContent = "";
        boolean verificationResult = false;

        if (this.licenseFile.exists())
        {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(this.licenseFile), AstroPixelProcessor.encoding));
                String line_i;

                try
                {
                    // The last line of the file holds the encrypted license
                    while ((line_i = br.readLine()) != null)
                    {
                        // Only the last line read is kept, so any earlier lines are ignored.
                        licenseFileContent = line_i;
                    }

                    // This reads with CipherKey.getKey(), while LicenseActivator writes the record
                    // with the key its activation request returned.
                    String key = CipherKey.getKey();
                    LicenseCipher dc = new LicenseCipher();
                    String inputInfo = dc.decrypt(key, licenseFileContent);
                    String fullName = null;
                    String licenseType = null;
                    boolean trialLicense = false;
                    String licenseCode = null;
                    String expiryDateString = null;
                    String emailAddress = null;
                    String passphrase = null;
                    String[] items = null;

                    // split treats the separator as a regular expression, but it holds only
                    // letters and spaces, so it matches literally; index 5 is the passphrase
                    // appended after the email.
                    items = inputInfo.split(" d abcdefgh g ");
                    fullName = items[0];
                    licenseType = items[1];
                    licenseCode = items[2];
                    expiryDateString = items[3];
                    emailAddress = items[4];
                    passphrase = items[5];
                    // Only the exact upper-case type TRIAL counts as a trial; this flag adds the
                    // internet paragraph to the failure dialog.
                    trialLicense = licenseType.equals("TRIAL");

                    // A record that decrypts but lacks the expected passphrase is handled like any
                    // other failure, without contacting the server.
                    if (passphrase.equals("dfsdfsyd73jdfhsd3hdfasdfdfe6r23hdjfalsdfya7dfjadfbdf45345FGAHYSD8ddusdfga7dfGSYGadfdsf372j3hd8fs832h342387dfhasldfha98f31j2341l23j4hef7asd8f7sdfhqwjrhq238rdfdhjddjfsdf823rhjadf8sd23jrhd8fasdkjh3r923sdfhasdf3rdfjasdfkadfdfasdfasd383h2jfiepw2hduw72uah2ye718q"))
                    {
                        LicenseClient lc = null;
                        boolean connected = false;
                        // The verification request carries the values from the file, including the
                        // type and expiry stored at the last activation or rewrite.
                        lc = new LicenseClient(new String[]{"verifyLicenseMode", fullName, licenseType,
                                licenseCode, expiryDateString, emailAddress});
                        connected = lc.isConnected();

                        boolean verifiedFromServer = false;
                        verifiedFromServer = lc.isVerified();


                        // On success, two more requests follow: one for type and expiry, and one
                        // for the machines table stored in context.table.
                        if (connected && verifiedFromServer)
                        {
                            String[] licenseDetails = null;
                            LicenseClient lc1 = new LicenseClient(new String[]{"getFullLicenseInformationMode",
                                    fullName, licenseType, licenseCode, expiryDateString, emailAddress});
                            licenseDetails = lc1.getLicenseInfo();

                            LicenseClient lc2 = new LicenseClient(new String[]{"getActivatedMachinesMode",
                                    fullName, licenseType, licenseCode, expiryDateString, emailAddress});
                            context.table = lc2.getMachineDetails();

                            String serverLicenseType = null;
                            String serverExpiryDate = null;

                            serverLicenseType = licenseDetails[0];
                            serverExpiryDate = licenseDetails[1];
                            // A fresh five-element array in the order name, type, code, expiry,
                            // email; type and expiry here are the server's values, not the file's.
                            context.labels = new String[5];
                            context.labels[0] = fullName;
                            context.labels[1] = serverLicenseType;
                            context.labels[2] = licenseCode;
                            context.labels[3] = serverExpiryDate;
                            context.labels[4] = emailAddress;

                            // Rewrite the license file when the server reports another type or expiry date
                            boolean licenseChanged = false;
                            // The non-short-circuit | evaluates both comparisons; for example, the
                            // same type with a later server expiry date still triggers a rewrite,
                            // and a null server value also counts as a change.
                            licenseChanged = !licenseType.equals(serverLicenseType)
                                    | !expiryDateString.equals(serverExpiryDate);

                            if (licenseChanged)
                            {
                                boolean delete_fd = false;
                                int cnt_fd = 0;

                                // Up to four delete attempts, 100 ms apart: the counter reaches 4
                                // after the fourth try and the loop ends whether or not the file
                                // was removed. Even a first-try success waits 100 ms.
                                while (!delete_fd) {
                                    delete_fd = this.licenseFile.delete();
                                    Thread.sleep(100);
                                    cnt_fd++;

                                    if (cnt_fd > 3)
                                        delete_fd = true;
                                }

                                // Rewrites with CipherKey's key, so after a change the file is
                                // encrypted with the same key this method reads with.
                                String key_1 = CipherKey.getKey();
                                LicenseCipher aes = null;

                                try (PrintWriter pw3 = new PrintWriter(
                                        new OutputStreamWriter(new FileOutputStream(this.licenseFile), AstroPixelProcessor.encoding))) {
                                    // Same layout as the activator's record, with the server's
                                    // type and expiry replacing the stored ones.
                                    String in2 = fullName
                                            + " d abcdefgh g " + serverLicenseType
                                            + " d abcdefgh g " + licenseCode
                                            + " d abcdefgh g " + serverExpiryDate
                                            + " d abcdefgh g " + emailAddress
                                            + " d abcdefgh g dfsdfsyd73jdfhsd3hdfasdfdfe6r23hdjfalsdfya7dfjadfbdf45345FGAHYSD8ddusdfga7dfGSYGadfdsf372j3hd8fs832h342387dfhasldfha98f31j2341l23j4hef7asd8f7sdfhqwjrhq238rdfdhjddjfsdf823rhjadf8sd23jrhd8fasdkjh3r923sdfhasdf3rdfjasdfkadfdfasdfasd383h2jfiepw2hduw72uah2ye718q";

                                    aes = new LicenseCipher();
                                    String encrypted = aes.encrypt(key_1, in2);

                                    pw3.println(encrypted);
                                    pw3.close();
                                    // Set only after the rewrite succeeds; an unchanged license is
                                    // accepted below without touching the file.
                                    verificationResult = true;
                                }
                                catch (FileNotFoundException | InvalidKeyException | NoSuchAlgorithmException |
                                        InvalidKeySpecException | NoSuchPaddingException | InvalidAlgorithmParameterException |
                                        UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException e1) {
                                    // The rewrite failed after the loop above already tried to
                                    // delete the file; a further delete and the dialog happen only
                                    // when deleteInvalid is set.
                                    verificationResult = false;
                                    LicenseWorker.checkFinished = true;
                                    if (context.deleteInvalid) {
                                        boolean delete_fd_1 = false;
                                        int cnt_fd_1 = 0;

                                        while (!delete_fd_1) {
                                            delete_fd_1 = this.licenseFile.delete();
                                            Thread.sleep(100);
                                            cnt_fd_1++;

                                            if (cnt_fd_1 > 3)
                                                delete_fd_1 = true;
                                        }
                                        showVerificationFailed(this.icon, this.licenseFile, trialLicense, quiet);
                                    }
                                }
                            }
                            else
                            {
                                verificationResult = true;
                            }
                        }
                        else
                        {
                            // The server was reachable but did not verify the license, so it is
                            // treated as invalid.
                            if (connected && !verifiedFromServer)
                            {
                                verificationResult = false;
                                LicenseWorker.checkFinished = true;
                                if (context.deleteInvalid) {
                                    boolean delete_flg_1 = false;
                                    int cnt_fd_1 = 0;

                                    while (!delete_flg_1) {
                                        delete_flg_1 = this.licenseFile.delete();
                                        Thread.sleep(100);
                                        cnt_fd_1++;

                                        if (cnt_fd_1 > 3)
                                            delete_flg_1 = true;
                                    }
                                    showVerificationFailed(this.icon, this.licenseFile, trialLicense, quiet);
                                }
                            }
                            else
                            {
                                // The offline check relies on the expiry date stored in the file,
                                // because no server value is available.
                                if (!connected)
                                {
                                    // Without a server only a non-trial license that has not expired is accepted
                                    boolean expiryDateCheck = isNotExpired(expiryDateString);
                                    // Trial licenses are never accepted offline, even before their
                                    // expiry date.
                                    if (expiryDateCheck && !licenseType.equals("TRIAL"))
                                    {
                                        verificationResult = true;
                                        context.labels = new String[5];
                                        context.labels[0] = fullName;
                                        context.labels[1] = licenseType;
                                        context.labels[2] = licenseCode;
                                        context.labels[3] = expiryDateString;
                                        context.labels[4] = emailAddress;
                                    }
                                    else
                                    {
                                        verificationResult = false;
                                        LicenseWorker.checkFinished = true;
                                        if (context.deleteInvalid) {
                                            // Only an expired record is deleted; a current trial
                                            // record is kept, so a later call can still verify it
                                            // online, though the failure dialog is shown now.
                                            if (!expiryDateCheck)
                                            {
                                                boolean delete_flg_1 = false;
                                                int cnt_fd_1 = 0;

                                                while (!delete_flg_1) {
                                                    delete_flg_1 = this.licenseFile.delete();
                                                    Thread.sleep(100);
                                                    cnt_fd_1++;

                                                    if (cnt_fd_1 > 3)
                                                        delete_flg_1 = true;
                                                }
                                            }
                                            showVerificationFailed(this.icon, this.licenseFile, trialLicense, quiet);
                                        }
                                    }
                                }
                                else
                                {
                                    verificationResult = false;
                                    LicenseWorker.checkFinished = true;
                                    if (context.deleteInvalid) {
                                        boolean delete_fd_1 = false;
                                        int cnt_fd_1 = 0;

                                        while (!delete_fd_1) {
                                            delete_fd_1 = this.licenseFile.delete();
                                            Thread.sleep(100);
                                            cnt_fd_1++;

                                            if (cnt_fd_1 > 3)
                                                delete_fd_1 = true;
                                        }
                                        showVerificationFailed(this.icon, this.licenseFile, trialLicense, quiet);
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Passphrase mismatch after a successful decrypt.
                        verificationResult = false;
                        LicenseWorker.checkFinished = true;
                        if (context.deleteInvalid) {
                            boolean delete_fd_1 = false;
                            int cnt_fd_1 = 0;

                            while (!delete_fd_1) {
                                delete_fd_1 = this.licenseFile.delete();
                                Thread.sleep(100);
                                cnt_fd_1++;

                                if (cnt_fd_1 > 3)
                                    delete_fd_1 = true;
                            }
                            showVerificationFailed(this.icon, this.licenseFile, trialLicense, quiet);
                        }
                    }
                }
                finally
                {
                    // Closes the reader even when decryption or a server call throws; an
                    // IOException from close is caught by the outer handler.
                    br.close();
                }
            }
            catch (IOException | InvalidKeyException | NoSuchAlgorithmException | InvalidKeySpecException |
                    NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException |
                    BadPaddingException e2) {
                // Read, decrypt and key errors land here; the failure dialog gets false for the
                // trial flag, because the type may never have been read.
                verificationResult = false;
                LicenseWorker.checkFinished = true;
                if (context.deleteInvalid) {
                    boolean delete_fd_1 = false;
                    int cnt_fd_1 = 0;

                    while (!delete_fd_1) {
                        delete_fd_1 = this.licenseFile.delete();
                        Thread.sleep(100);
                        cnt_fd_1++;

                        if (cnt_fd_1 > 3)
                            delete_fd_1 = true;
                    }
                    showVerificationFailed(this.icon, this.licenseFile, false, quiet);
                }
            }

        }
        else
        {
            // No license file: nothing to delete, so when deleteInvalid is set only the dialog is
            // shown.
            verificationResult = false;
            LicenseWorker.checkFinished = true;
            if (context.deleteInvalid) {
                showVerificationFailed(this.icon, this.licenseFile, false, quiet);
            }
        }

        Boolean result = false;

        // On every path, FrameListUpdater.loadInProgress and FrameLoader.licensed are both set to
        // the verification result before it is returned.
        if (verificationResult) {
            result = true;
            FrameListUpdater.loadInProgress = true;
            FrameLoader.licensed = true;
        } else
        {
            result = false;
            FrameListUpdater.loadInProgress = false;
            FrameLoader.licensed = false;
        }

        return result;
    }

    /**
     * Formats today with the shared LicenseManager.dateFormat and parses it back, so both dates
     * have the formatter's precision. The license counts as current only when its expiry is
     * strictly after today, so an expiry equal to today is expired, and an unparseable expiry
     * string is treated as expired.
     */
    private static boolean isNotExpired(String expiryDateString)
    {
        boolean expiryDateCheck = false;

        // Sets UTC on the shared formatter itself, so the change stays in effect for every other
        // user of LicenseManager.dateFormat.
        LicenseManager.dateFormat.setTimeZone(LicenseManager.utcZone);

        Date todayDate = new Date();
        String today = LicenseManager.dateFormat.format(todayDate);

        try {
            if (LicenseManager.dateFormat.parse(expiryDateString).after(LicenseManager.dateFormat.parse(today)))
                expiryDateCheck = true;
            else {
                expiryDateCheck = false;
            }
        } catch (ParseException e) {
            expiryDateCheck = false;
        }

        return expiryDateCheck;
    }


    /**
     * Builds and shows the message only when not quiet; the trial paragraph comes before the
     * generic text, and the license file path is included so the user can remove it.
     */
    private static void showVerificationFailed(ImageIcon LICENSE_ICON, File licenseFile, boolean trialLicense, boolean quiet)
    {
        if (!quiet)
        {
            String title = "Astro Pixel Processor License verification failed";

            StringBuilder sb3 = new StringBuilder();
            sb3.append("Your license could not be verified.");
            sb3.append(System.lineSeparator());
            sb3.append(System.lineSeparator());

            if (trialLicense)
            {
                sb3.append("This is a TRIAL license and can only be verified with an active internet connection.");
                sb3.append(System.lineSeparator());
                sb3.append("Please verify that you have an active connection to the internet.");
                sb3.append(System.lineSeparator());
                sb3.append(System.lineSeparator());
                sb3.append(" - Verify that no firewall on your computer or network");
                sb3.append(System.lineSeparator());
                sb3.append("   is blocking Astro Pixel Processor.");
                sb3.append(System.lineSeparator());
                sb3.append(System.lineSeparator());
                sb3.append(" - Verify that no security software (like antivirus, anti-spyware etc)");
                sb3.append(System.lineSeparator());
                sb3.append("   is blocking Astro Pixel Processor somehow.");
                sb3.append(System.lineSeparator());
                sb3.append(System.lineSeparator());
            }

            sb3.append("Maybe, your license has expired or perhaps your license file has been corrupted.");
            sb3.append(System.lineSeparator());
            sb3.append(System.lineSeparator());
            sb3.append("In the last case, you can try to reactivate this license by");
            sb3.append(System.lineSeparator());
            sb3.append("removing the license file from your user directory at");
            sb3.append(System.lineSeparator());
            sb3.append(System.lineSeparator());
            sb3.append(licenseFile.toString());
            sb3.append(System.lineSeparator());
            sb3.append(System.lineSeparator());
            sb3.append("If this message keeps appearing and you think your license is valid, please contact support at:");
            sb3.append(System.lineSeparator());
            sb3.append(System.lineSeparator());
            sb3.append("support@vendor.example");

            String message = sb3.toString();

            LicenseManager.showDialog(title, message, LICENSE_ICON, 2);
        }
    }
    
}
