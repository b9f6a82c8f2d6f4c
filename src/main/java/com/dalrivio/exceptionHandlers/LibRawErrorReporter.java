/*
 * Turns LibRaw read failures into warning text and shows it through WarningDialog.showFileWarning,
 * which adds the file path and the shared header. reportError uses the sign of the error code to
 * pick one of two private builders, which differ only in wording. buildReadErrorArea picks its
 * second line from a numeric flag, and it either shows the dialog itself or returns the text area
 * unshown.
 */
package com.dalrivio.exceptionHandlers;

import java.io.File;

import javax.swing.JTextArea;

public class LibRawErrorReporter {
    
    /**
     * The sign decides the branch. For example, -4 goes to the internal-error text, while 0 or 5
     * go to the system-call text. Either message prints the code as given.
     */
    public static void reportError(int error, File file){
        if(error<0){
            reportInternalError(error, file);
        }else{
            reportSystemCallError(error, file);
        }
    }

    private static void reportInternalError(int error, File file ){
        JTextArea area = new JTextArea();
        area.append("Camera RAW / LibRaw 0.22.1 encountered a problem while reading this file."+System.lineSeparator());
        area.append("Libraw failed with internal error code "+error+"."+System.lineSeparator());
        area.append("This file file seems to be incomplete and/or corrupt."+System.lineSeparator());
        area.append(System.lineSeparator()+ "Please report the problem to email address: support@vendor.example"+System.lineSeparator());
        WarningDialog warningDialog = new WarningDialog();
        // Blocks until the user dismisses the warning, because showFileWarning uses a modal
        // JOptionPane.
        warningDialog.showFileWarning(area, file);
        warningDialog = null;
        area = null;
    }

    private static void reportSystemCallError(int error, File file ){
        JTextArea area = new JTextArea();
        area.append("Camera RAW / LibRaw 0.22.1 encountered a problem while reading this file."+System.lineSeparator());
        area.append("Libraw failed with System Call error code "+error+"."+System.lineSeparator());
        area.append("This file can't  be processed."+System.lineSeparator());
        area.append(System.lineSeparator()+ "Please report the problem to email address: support@vendor.example"+System.lineSeparator());
        WarningDialog warningDialog = new WarningDialog();
        // Same display path as the internal-error case, so both messages look alike apart from
        // their text.
        warningDialog.showFileWarning(area, file);
        warningDialog = null;
        area = null;
    }
    
    /**
     * Flags 999 and 99 share the UTF-32LE text, while 10 and 50 each have their own line. Any
     * other value, such as 0, falls through to the incomplete/corrupt text. With ret true the area
     * is returned unshown, for the caller to display or extend. With ret false the warning is
     * shown here and null is returned, so callers passing false must not use the result.
     */
    public static JTextArea buildReadErrorArea(File file, int flag, boolean ret){
        JTextArea area = new JTextArea();
        if(((flag==999)|(flag==99))){
            area.append("Camera RAW / LibRaw 0.22.1 can't open/read this file..."+System.lineSeparator());
            area.append("Can't convert the file string to UTF-32LE..."+System.lineSeparator());
        }else if(flag==10){
            area.append("Camera RAW / LibRaw 0.22.1 can't open/read this file..."+System.lineSeparator());
            area.append("Can't read the file string using the system's locale character set..."+System.lineSeparator());
        }else if(flag==50){
            area.append("Camera RAW / LibRaw 0.22.1 can't open/read this file..."+System.lineSeparator());
            area.append("We can't read the file's metadata..."+System.lineSeparator());
        }else{
            area.append("Camera RAW / LibRaw 0.22.1 can't open/read this file..."+System.lineSeparator());
            area.append("This file file seems to be incomplete and/or corrupt."+System.lineSeparator());
        }
        // The contact line is added in every branch, after the flag-specific lines.
        area.append(System.lineSeparator()+ "Please report the problem to email address: support@vendor.example"+System.lineSeparator());
        if(ret){
            return area;
        }else{
            WarningDialog warningDialog = new WarningDialog();
            warningDialog.showFileWarning(area, file);
            warningDialog = null;
            area = null;
            return null;
        }
    }

}
