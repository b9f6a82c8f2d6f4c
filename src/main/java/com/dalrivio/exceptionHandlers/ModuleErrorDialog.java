/*
 * Reports a failure from a background module task as a modal error dialog. It takes the message
 * and up to four stack frames from the ExecutionException's cause. If the exception text names
 * OutOfMemoryError, it adds a separate memory panel. Everything else goes into one text block: the
 * version header, module name, exception message, cause message and trace.
 */
package com.dalrivio.exceptionHandlers;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class ModuleErrorDialog {
    
    /**
     * The cause is used without a check, so the exception must carry one, as those thrown by
     * Future.get do for a failed task.
     */
    public static void showModuleError(ExecutionException ee, String moduleName){
        Throwable cause = ee.getCause();
        String causeMessage = cause.getMessage();
        String traceMessage = "no trace";
        StackTraceElement[] traceArray = cause.getStackTrace();
        // shorter traces end the loop-free chain via the caught index exception
        try{
            // An empty trace throws on the first index and leaves "no trace". A two-frame trace
            // gives two lines joined by the line separator, and then the third index throws.
            // Traces longer than four frames are cut to the top four.
            if(traceArray!=null){
                if(traceArray[0]!=null){
                    traceMessage = traceArray[0].toString();
                }
                if(traceArray[1]!=null){
                    traceMessage +=System.lineSeparator()+traceArray[1].toString();
                }
                if(traceArray[2]!=null){
                    traceMessage +=System.lineSeparator()+traceArray[2].toString();
                }
                if(traceArray[3]!=null){
                    traceMessage +=System.lineSeparator()+traceArray[3].toString();
                }
            }
        } catch (ArrayIndexOutOfBoundsException airof) {

        }
        
        String memoryError = null;
        // This is a plain text match on the exception's message. It fires whenever that class name
        // appears in the message, whether or not the cause is that error.
        if(ee.getMessage().contains("OutOfMemoryError")){
            memoryError  = "Astro Pixel Processor has run out of available memory on your system."+System.lineSeparator()+
                           System.lineSeparator()+
                           "We were able to use "+(int)Math.round(AstroPixelProcessor.maxMemoryMB/1024.0)+" GBs of RAM memory"+System.lineSeparator()+
                           "while your system has a total of "+(int)Math.round(AstroPixelProcessor.TotalPhysMem/1024.0)+" GBs of RAM memory available."+System.lineSeparator()+
                           System.lineSeparator();                    
        }
        
        
        String mset = "Astro Pixel Processor - 2.0.0-beta49"+System.lineSeparator()+AstroPixelProcessor.versionInfo+" - "+AstroPixelProcessor.versionDetail+System.lineSeparator()+
                      System.lineSeparator()+"Encountered error in module: "
                      +"                    "+System.lineSeparator()+
                      moduleName+System.lineSeparator()+
                      System.lineSeparator()+"Error message: "+System.lineSeparator()+
                      ee.getMessage()+System.lineSeparator()+
                      System.lineSeparator()+"Cause: "+System.lineSeparator()+
                      causeMessage+System.lineSeparator()+
                      traceMessage+System.lineSeparator();
        JTextArea jta_s = new JTextArea();
        jta_s.setBackground(Color.DARK_GRAY);
        jta_s.setForeground(new Color(204,255,255));
        jta_s.setFont(AstroPixelProcessor.dialogFont);
        jta_s.append(mset);
        Object[] message = null;
        // JOptionPane stacks the array's components top to bottom, so the memory panel, when
        // present, sits above the detailed report.
        if(memoryError==null){
             message = new Object[] {jta_s};
        }else{
            JTextArea jta_me = new JTextArea();
            jta_me.setBackground(Color.DARK_GRAY);
            jta_me.setForeground(new Color(204,255,255));
            jta_me.setFont(AstroPixelProcessor.dialogFont);
            jta_me.append(memoryError);
            message = new Object[] {jta_me, jta_s};
        }
        mset = null;
        String title = " Encountered error in module "+moduleName;

        // Blocks until dismissed and returns nothing; the dialog only informs.
        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, message, title, JOptionPane.ERROR_MESSAGE ,AstroPixelProcessor.dialogIcon);
        
        causeMessage = null;
        traceMessage = null;
        traceArray = null;
        memoryError = null;
        jta_s = null;
        message = null;
        title = null;
    }

}
