/*
 * Collects a name, license code and email address in a modal dialog, asks a license server through
 * LicenseClient to activate them, and on success stores the result as one encrypted line in the
 * license file. activate drives the whole flow: it builds the dialog, sends an activation request,
 * then a full-information request whose reported type and expiry date go into the stored record,
 * encrypted with the key the activation request returned. The record uses the same field separator
 * and trailing passphrase that LicenseVerifier splits and checks when it reads the file back.
 * After OK, every outcome ends in either the activated or the failed dialog; a cancelled or closed
 * dialog shows nothing and returns false.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

class LicenseActivator
{
    /**
     * Icon passed to the activation dialog and to both result dialogs.
     */
    private ImageIcon icon = null;
    /**
     * Destination of the encrypted license record; it is deleted and rewritten on a successful
     * activation, so it must be non-null by the time the server accepts a license.
     */
    private File licenseFile = null;
    
    /** Accepted License Flag */
    private boolean accepted = false;

    /** Create an Activator instance
     * 
     * @param manager the owning license manager
     * @param icon icon shown in the dialogs
     * @param licenseFile file the activated license is written to
     */
    LicenseActivator(LicenseManager manager, ImageIcon icon, File licenseFile)
    {
        // Only checks that a manager is given; the manager is not stored, because nothing in this
        // class uses it after construction.
        Objects.requireNonNull(manager);
        this.icon = icon;
        this.licenseFile = licenseFile;
    }

    /* Show the license activation dialog and activate the entered license */
    final boolean activate()
    {
        this.accepted = false;

        // First component of the JOptionPane
        JTextArea text_1 = new JTextArea("Please provide your Astro Pixel Processor license and enter your" 
        + System.lineSeparator()  + "Name, License code and Email address exactly as given in your"
        + System.lineSeparator() + "license details. ");
        // Read-only text area styled like the form below: dark background, pale cyan text and a
        // 20-pixel margin on every side.
        text_1.setFont(AstroPixelProcessor.textFont);
        text_1.setEditable(false);
        text_1.setBackground(Color.DARK_GRAY);
        text_1.setForeground(new Color(204, 255, 255));
        text_1.setMargin(new Insets(20,20,20,20));

        // Second component of the JOptionPane
        JTextArea text_2 = new JTextArea();
        text_2.setFont(AstroPixelProcessor.textFont);
        text_2.setEditable(false);
        text_2.setBackground(Color.DARK_GRAY);
        text_2.setForeground(new Color(204, 255, 255));
        text_2.setMargin(new Insets(20,20,20,20));
        
        // Picks the copy and paste shortcut hint from the platform name: Windows and Linux are
        // tested first and get CTRL, macOS gets CMD, and any other system falls back to the CTRL
        // text.
        if (AstroPixelProcessor.osName.contains("win") || AstroPixelProcessor.osName.contains("lin"))
        {
            text_2.append("If you have trouble activation your license, try to use the" 
            + System.lineSeparator()  
            + "copy and paste shortcuts with the CTRL-C and CTRl-V key" 
            + System.lineSeparator()
            + "combinations to enter your license details");
        }
        else
        {
            if (AstroPixelProcessor.osName.contains("mac") || AstroPixelProcessor.osName.contains("osx"))
            {
                text_2.append("If you have trouble activation your license, try to use the" 
                + System.lineSeparator()  
                + "copy and paste shortcuts with the CMD-C and CMD-V key" 
                + System.lineSeparator()
                + "combinations to enter your license details");
            }
            else
            {
                text_2.append("If you have trouble activation your license, try to use the" 
                + System.lineSeparator()  
                + "copy and paste shortcuts with the CTRL-C and CTRl-V key" 
                + System.lineSeparator()
                + "combinations to enter your license details");
            }
        }
        
        // Appended after the shortcut hint, so the text area holds both paragraphs with a blank
        // line between them.
        text_2.append(System.lineSeparator()
        + System.lineSeparator() 
        + "Astro Pixel Processor can only be used with a free 30-day Trial,"
        + System.lineSeparator()
        + "Renter's or Owner's license, which can be ordered at"
        + System.lineSeparator()
        + "https://www.vendor.example/shop/");

        // Third component of the JOptionPane
        JPanel form_panel = new JPanel();
        form_panel.setBackground(Color.DARK_GRAY);
        // Four columns (20, 60, 400, 20 pixels) and five rows (20, then three of 40, then 20): the
        // outer columns and rows act as fixed margins around label column 1 and input column 2 in
        // rows 1 to 3. All weights are zero, so extra dialog space goes to no cell.
        GridBagLayout gbl_panel = new GridBagLayout();
        gbl_panel.columnWidths = new int[]{20, 60, 400, 20};
        gbl_panel.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0};
        gbl_panel.rowHeights = new int[]{20, 40, 40, 40, 20};
        gbl_panel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0};
        form_panel.setLayout(gbl_panel);

        JLabel name_label = new JLabel("Name: ");
        name_label.setFont(AstroPixelProcessor.textFont);
        name_label.setForeground(new Color(204, 255, 255));
        // Thirty columns only sets the preferred width; it does not limit how much text can be
        // typed.
        JTextField name_input = new JTextField(30);
        name_input.setFont(AstroPixelProcessor.textFont);
        GridBagConstraints gbc_name_label = new GridBagConstraints();
        gbc_name_label.fill = GridBagConstraints.BOTH;
        gbc_name_label.anchor = GridBagConstraints.WEST;
        gbc_name_label.gridwidth = 1;
        gbc_name_label.insets = new Insets(10,10,10,10);
        gbc_name_label.gridx = 1;
        gbc_name_label.gridy = 1;
        form_panel.add(name_label, gbc_name_label);
        GridBagConstraints gbc_name_input = new GridBagConstraints();
        gbc_name_input.fill = GridBagConstraints.BOTH;
        gbc_name_input.anchor = GridBagConstraints.EAST;
        gbc_name_input.gridwidth = 1;
        gbc_name_input.insets = new Insets(10,10,10,10);
        gbc_name_input.gridx = 2;
        gbc_name_input.gridy = 1;
        form_panel.add(name_input, gbc_name_input);

        JLabel licenseCode_label = new JLabel("License code: ");
        licenseCode_label.setFont(AstroPixelProcessor.textFont);
        licenseCode_label.setForeground(new Color(204, 255, 255));
        // Narrower than the name and email fields, sized for the dashed license code; like them,
        // it does not restrict input length.
        JTextField licenseCode_input = new JTextField(17);
        licenseCode_input.setFont(AstroPixelProcessor.textFont);
        GridBagConstraints gbc_licenseCode_label = new GridBagConstraints();
        // Unlike the name label, this label and the email label set no fill, so they keep their
        // preferred size and sit at the west edge of their cell.
        gbc_licenseCode_label.anchor = GridBagConstraints.WEST;
        gbc_licenseCode_label.gridwidth = 1;
        gbc_licenseCode_label.insets = new Insets(10,10,10,10);
        gbc_licenseCode_label.gridx = 1;
        gbc_licenseCode_label.gridy = 2;
        form_panel.add(licenseCode_label, gbc_licenseCode_label);
        GridBagConstraints gbc_licenseCode_input = new GridBagConstraints();
        gbc_licenseCode_input.fill = GridBagConstraints.BOTH;
        gbc_licenseCode_input.anchor = GridBagConstraints.EAST;
        gbc_licenseCode_input.gridwidth = 1;
        gbc_licenseCode_input.insets = new Insets(10,10,10,10);
        gbc_licenseCode_input.gridx = 2;
        gbc_licenseCode_input.gridy = 2;
        form_panel.add(licenseCode_input, gbc_licenseCode_input);

        JLabel emailAddress_label = new JLabel("Email address: ");
        emailAddress_label.setFont(AstroPixelProcessor.textFont);
        emailAddress_label.setForeground(new Color(204, 255, 255));
        JTextField emailAddress_input = new JTextField(30);
        emailAddress_input.setFont(AstroPixelProcessor.textFont);
        GridBagConstraints gbc_emailAddress_label = new GridBagConstraints();
        gbc_emailAddress_label.anchor = GridBagConstraints.WEST;
        gbc_emailAddress_label.gridwidth = 1;
        gbc_emailAddress_label.insets = new Insets(10,10,10,10);
        gbc_emailAddress_label.gridx = 1;
        gbc_emailAddress_label.gridy = 3;
        form_panel.add(emailAddress_label, gbc_emailAddress_label);
        GridBagConstraints gbc_emailAddress_input = new GridBagConstraints();
        gbc_emailAddress_input.fill = GridBagConstraints.BOTH;
        gbc_emailAddress_input.anchor = GridBagConstraints.EAST;
        gbc_emailAddress_input.gridwidth = 1;
        gbc_emailAddress_input.insets = new Insets(10,10,10,10);
        gbc_emailAddress_input.gridx = 2;
        gbc_emailAddress_input.gridy = 3;
        form_panel.add(emailAddress_input, gbc_emailAddress_input);

        // Array of components for the JOptionPane to show
        JComponent[] params = {text_1, form_panel, text_2};
        int option;
        boolean activationResult = false;

        String title = "Astro Pixel Processor LICENSE activation";
        // okButtonText is a global UIManager default, so it is changed only around this dialog;
        // without the reset, every later OK/Cancel dialog would show Activate License.
        UIManager.put("OptionPane.okButtonText", "Activate License");
        // JOptionPane stacks the array entries vertically: intro text, form, then help text. The
        // call blocks until the user closes the dialog.
        option = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, params,
                title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, this.icon);
        // Restores the fixed text Ok, not whatever value was in place before this method ran.
        UIManager.put("OptionPane.okButtonText", "Ok");

        // Any other result, such as Cancel or closing the window, skips activation and returns
        // false without a dialog.
        if (option == JOptionPane.OK_OPTION)
        {
           // All three inputs are trimmed, so leading or trailing spaces pasted from the license
           // details do not change the request.
           String name_1 = name_input.getText().trim();
           // The activation request always sends type TRIAL and expiry 2100-01-01; the type and
           // expiry actually stored come from the later full-information request.
           String licenseType = "TRIAL";
           String licenseCode = licenseCode_input.getText().trim();
           String expiryDateString = "2100-01-01";
           String emailAddress_1 = emailAddress_input.getText().trim();
           // The stored record holds this formatted value rather than the typed text, and it is
           // what LicenseVerifier later sends back to the server.
           String hashedLicenseCode = LicenseManager.formatKey(licenseCode);

           // The first array element selects the client mode; the other five are name, type, code,
           // expiry and email in that order, the same order LicenseVerifier uses for its requests.
           LicenseClient lc1 = new LicenseClient(new String[]{"activateLicenseMode",
                   name_1, licenseType, hashedLicenseCode, expiryDateString,
                   emailAddress_1});

           boolean connected = lc1.isConnected();
           boolean activated = lc1.isActivated();
           // This key, not CipherKey, is what the stored record is encrypted with below.
           String generatedKey = lc1.getGeneratedKey();

           // Both must hold: a reachable server that refuses the activation, or no connection at
           // all, goes to the failure dialog and leaves any existing license file untouched.
           if (connected && activated)
           {
               // The old record is removed before the information request, so if that request
               // cannot connect, the file stays deleted and activation reports failure.
               if (this.licenseFile.exists())
                   this.licenseFile.delete();

               // Second round trip: asks for the server's record of this license, which supplies
               // the type and expiry date that are stored and shown to the user.
               LicenseClient lc2 = new LicenseClient(new String[]{"getFullLicenseInformationMode",
                       name_1, licenseType, hashedLicenseCode, expiryDateString,
                       emailAddress_1});
               connected = lc2.isConnected();

               if (connected)
               {
                   String[] licenseData = null;
                   String licenseType_2 = null;
                   String expiryDateString_2 = null;

                   // Index 0 holds the license type and index 1 the expiry date string; no further
                   // entries are read.
                   licenseData = lc2.getLicenseInfo();
                   licenseType_2 = licenseData[0];
                   expiryDateString_2 = licenseData[1];

                   LicenseCipher aes = null;
                   // try-with-resources closes the writer if encryption throws; the explicit close
                   // inside only makes the automatic close a no-op.
                   try (PrintWriter pw3 = new PrintWriter(
                           new OutputStreamWriter(new FileOutputStream(this.licenseFile), AstroPixelProcessor.encoding))) {
                       // Record layout is name, type, formatted code, expiry and email, then a
                       // fixed passphrase, joined by the separator string; LicenseVerifier splits
                       // on that separator and treats the record as invalid unless the sixth field
                       // equals the passphrase.
                       String in2 = name_1
                               + " d abcdefgh g " + licenseType_2
                               + " d abcdefgh g " + hashedLicenseCode
                               + " d abcdefgh g " + expiryDateString_2
                               + " d abcdefgh g " + emailAddress_1
                               + " d abcdefgh g dfsdfsyd73jdfhsd3hdfasdfdfe6r23hdjfalsdfya7dfjadfbdf45345FGAHYSD8ddusdfga7dfGSYGadfdsf372j3hd8fs832h342387dfhasldfha98f31j2341l23j4hef7asd8f7sdfhqwjrhq238rdfdhjddjfsdf823rhjadf8sd23jrhd8fasdkjh3r923sdfhasdf3rdfjasdfkadfdfasdfasd383h2jfiepw2hduw72uah2ye718q";

                       aes = new LicenseCipher();
                       // The whole record becomes one encrypted string written as a single line;
                       // LicenseVerifier keeps the file's last line, so this is the line it
                       // decrypts.
                       String encrypted = aes.encrypt(generatedKey, in2);

                       pw3.println(encrypted);
                       pw3.close();
                       // Set only after the record has been written and the writer closed.
                       activationResult = true;

                       showActivated(this.icon, expiryDateString_2);
                   }
                   catch (FileNotFoundException | InvalidKeyException | NoSuchAlgorithmException | InvalidKeySpecException |
                           NoSuchPaddingException | InvalidAlgorithmParameterException | UnsupportedEncodingException |
                           IllegalBlockSizeException | BadPaddingException | IllegalArgumentException e1) {
                       // Every listed failure, and any other exception in the next handler, is
                       // handled the same way: stack trace, result false, failure dialog. The file
                       // opened above is left in place, possibly empty.
                       e1.printStackTrace();
                       activationResult = false;
                       showActivationFailed(this.icon);
                   }
                   catch (Exception e2) {
                       e2.printStackTrace();
                       activationResult = false;
                       showActivationFailed(this.icon);
                   }
               }
               else
               {
                   // Activation succeeded, but the information request could not connect: the old
                   // file is already gone and no new one is written.
                   activationResult = false;
                   showActivationFailed(this.icon);
               }
           }
           else
           {
               activationResult = false;
               showActivationFailed(this.icon);
           }
        }
        // True only when the encrypted record was written.
        return activationResult;
    }

    /**
     * Passes the expiry string exactly as the server returned it, without reformatting.
     */
    private static void showActivated(ImageIcon icon, String expiryDate)
    {
        String title = "Astro Pixel Processor License activated";
        String message = "Congratulations, your Astro Pixel Processor license is activated... "
                + System.lineSeparator() + System.lineSeparator() + "You will be able to use this license on three computers."
                + System.lineSeparator() + System.lineSeparator() + "And it will expire on " + expiryDate + "."
                + System.lineSeparator() + System.lineSeparator() + "If you experience problems with the activation of the license"
                + System.lineSeparator() + "on other computers, please contact support at:"
                + System.lineSeparator() + System.lineSeparator() + "support@vendor.example";
        LicenseManager.showDialog(title, message, icon, 1);
    }

    /**
     * Shown for every failed activation after OK, whatever the cause, so the text lists common
     * causes instead of the actual one.
     */
    private static void showActivationFailed(ImageIcon icon)
    {
        String title = "Astro Pixel Processor License activation failed";
        String message = "Your license could not be activated." + System.lineSeparator() + System.lineSeparator() + "Please try again and make sure that you"
                + System.lineSeparator()
                + System.lineSeparator() + " - Enter the license information exactly like you have received it"
                + System.lineSeparator()
                + System.lineSeparator()
                + " - the license code is NOT your 6 digit email verification code"
                + System.lineSeparator()
                + "   which was used for email verification when ordering the license."
                + System.lineSeparator()
                + System.lineSeparator()
                + " - The license code starts with 2 letters followed by 4 sequences of 4 numbers:"
                + System.lineSeparator()
                + "   license code example: Ow-2647-5928-3492-4196"
                + System.lineSeparator()
                + System.lineSeparator()
                + " - all three fields, name, code and email need to be entered correctly."
                + System.lineSeparator()
                + "   Only entering the code correctly, is not enough for license activation."
                + System.lineSeparator()
                + "   For instance, correct license details would look like this: "
                + System.lineSeparator()
                + System.lineSeparator()
                + "    name  : Sample Studio - John Example"
                + System.lineSeparator()
                + "    code  : Ow-2647-5928-3492-4196"
                + System.lineSeparator()
                + "    email : support@vendor.example"
                + System.lineSeparator()
                + System.lineSeparator()
                + " - Verify that you have an active connection to the internet."
                + System.lineSeparator()
                + System.lineSeparator()
                + " - Verify that no firewall on your computer or network"
                + System.lineSeparator()
                + "   is blocking Astro Pixel Processor."
                + System.lineSeparator()
                + System.lineSeparator()
                + " - Verify that no security software (like antivirus, anti-spyware etc)"
                + System.lineSeparator()
                + "   is blocking Astro Pixel Processor somehow."
                + System.lineSeparator()
                + System.lineSeparator()
                + "If you have entered your license information correctly"
                + System.lineSeparator()
                + "and if you have an active connection to the internet and"
                + System.lineSeparator()
                + "you still receive this warning, please contact support at:"
                + System.lineSeparator()
                + System.lineSeparator()
                + "support@vendor.example";
        LicenseManager.showDialog(title, message, icon, 2);
    }

}
