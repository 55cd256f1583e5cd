/*
 * A Swing window that collects an SCXML file path, an output package, a class name and an output
 * directory, and runs LifeCycleFSMControlCodeGenerator with them. The two Choose buttons open file
 * choosers that fill the path fields. The Generate button reads all four fields, builds a
 * generator, runs init, generateCode and outputGeneratedCodeToFile in that order, and reports the
 * outcome in a dialog. main applies the Nimbus look and feel when it is installed and opens the
 * window on the event dispatch thread.
 */
package talnelix.lifecyclefsm.controlcodegenerator;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Its fields are the form's components, created in initComponents and read by the button handlers.
 */
public class LifeCycleFSMControlCodeGeneratorGUI extends javax.swing.JFrame {

    /**
     * Creates new form LifeCycleFSMControlCodeGeneratorGUI
     */
    public LifeCycleFSMControlCodeGeneratorGUI() {
        // Builds, wires and lays out every component before the frame is shown.
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        // There are two separate choosers, so the file chooser and the directory chooser each keep
        // their own selection mode and last location.
        jFileChooserSCXMLFile = new javax.swing.JFileChooser();
        jFileChooserOutputDirectory = new javax.swing.JFileChooser();
        jLabel1 = new javax.swing.JLabel();
        jTextFieldOutputPackage = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        jTextFieldClassName = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        jTextFieldOutputDirectory = new javax.swing.JTextField();
        jButtonGenerateCode = new javax.swing.JButton();
        jLabel4 = new javax.swing.JLabel();
        jTextFieldSCXMLPath = new javax.swing.JTextField();
        jButtonChooseSCXML = new javax.swing.JButton();
        jButtonChooseOutputDirectory = new javax.swing.JButton();

        // Closing this window ends the JVM.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Life Cycle Control Code Generator");

        jLabel1.setText("Output Package:");

        // Pressing Enter in the package field calls a handler that does nothing; the field's text
        // is read only when Generate is pressed.
        jTextFieldOutputPackage.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextFieldOutputPackageActionPerformed(evt);
            }
        });

        jLabel2.setText("ClassName:");

        jLabel3.setText("Output Directory:");

        jButtonGenerateCode.setText("Generate Control Code");
        // This button is the only way to start generation.
        jButtonGenerateCode.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonGenerateCodeActionPerformed(evt);
            }
        });

        jLabel4.setText("SCXML Automata File:");

        jButtonChooseSCXML.setText("Choose");
        jButtonChooseSCXML.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonChooseSCXMLActionPerformed(evt);
            }
        });

        jButtonChooseOutputDirectory.setText("Choose");
        jButtonChooseOutputDirectory.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonChooseOutputDirectoryActionPerformed(evt);
            }
        });

        // GroupLayout places components along two independent axes, so every component has to
        // appear in both the horizontal and the vertical group below.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally there is a column of the three lower labels, a 31-pixel gap, then the
        // fields with the output-directory Choose button and the Generate button aligned to them;
        // the SCXML row is laid out on its own with its label, a field of preferred width 171 and
        // its Choose button.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                            .addComponent(jLabel3, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabel2, javax.swing.GroupLayout.Alignment.LEADING))
                        .addGap(31, 31, 31)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(jButtonGenerateCode)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(7, 7, 7)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(jTextFieldOutputDirectory)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(jButtonChooseOutputDirectory))
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(jTextFieldClassName, javax.swing.GroupLayout.PREFERRED_SIZE, 226, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addGap(0, 23, Short.MAX_VALUE))
                                    .addComponent(jTextFieldOutputPackage)))))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel4)
                        .addGap(18, 18, 18)
                        .addComponent(jTextFieldSCXMLPath, javax.swing.GroupLayout.PREFERRED_SIZE, 171, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonChooseSCXML)))
                .addContainerGap(11, Short.MAX_VALUE))
        );
        // Vertically the rows run from the top down: SCXML path, package, class name, output
        // directory, then the Generate button, with each row aligned on its text baseline.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap(34, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel4)
                    .addComponent(jTextFieldSCXMLPath, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonChooseSCXML))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(jTextFieldOutputPackage, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(jTextFieldClassName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(jTextFieldOutputDirectory, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonChooseOutputDirectory))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonGenerateCode)
                .addGap(23, 23, 23))
        );

        // Sizes the frame to the preferred sizes of the laid-out components.
        pack();
    }// </editor-fold>                        

    private void jTextFieldOutputPackageActionPerformed(java.awt.event.ActionEvent evt) {                                                        
    }                                                       

    private void jButtonChooseSCXMLActionPerformed(java.awt.event.ActionEvent evt) {                                                  
        // The path field changes only when the chooser is approved with a selected file.
        boolean approved=jFileChooserSCXMLFile.showOpenDialog(this)==JFileChooser.APPROVE_OPTION;
        // Read after the dialog closes; on cancel the field keeps its old text.
        File selectedFile=jFileChooserSCXMLFile.getSelectedFile();
        if (approved && selectedFile!=null) {
            this.jTextFieldSCXMLPath.setText(selectedFile.getPath());
        }
    }                                                 

    private void jButtonChooseOutputDirectoryActionPerformed(java.awt.event.ActionEvent evt) {                                                             
        // Set before each showing so that only directories can be picked and the chosen path is
        // the directory itself.
        jFileChooserOutputDirectory.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        boolean approved=jFileChooserOutputDirectory.showOpenDialog(this)==JFileChooser.APPROVE_OPTION;
        File selectedFile=jFileChooserOutputDirectory.getSelectedFile();
        if (approved && selectedFile!=null) {
            this.jTextFieldOutputDirectory.setText(selectedFile.getPath());
        }
    }                                                            

    private void jButtonGenerateCodeActionPerformed(java.awt.event.ActionEvent evt) {                                                    
        // The four texts are passed as given, in the constructor's order: SCXML path, class name,
        // package, output directory.
        LifeCycleFSMControlCodeGenerator codegen=new LifeCycleFSMControlCodeGenerator(
                jTextFieldSCXMLPath.getText(),
                jTextFieldClassName.getText(),
                jTextFieldOutputPackage.getText(),
                jTextFieldOutputDirectory.getText());
        // init builds the SAX parser and generateCode parses the file into the generator's buffer;
        // the returned source is not needed here because outputGeneratedCodeToFile writes the same
        // buffer.
        codegen.init();
        codegen.generateCode();
        // Only the file write sits inside this try, so only its exceptions bring up the error
        // dialog; parse exceptions are printed inside SCXMLParser.parse and generation goes on.
        try {
            codegen.outputGeneratedCodeToFile();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null,
                    "Error producing output file",
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            // Returning here keeps the Done message from showing after a failure.
            return;
        }

        // A null parent means the dialog is not tied to this frame.
        JOptionPane.showMessageDialog(null,
                "Done",
                "Information",
                JOptionPane.INFORMATION_MESSAGE);

    }                                                   

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        try {
            // Scans the installed look and feels for one named Nimbus and applies the first match;
            // if none matches, the default look stays.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            // Each failure type is logged at SEVERE, and startup goes on with the default look.
            java.util.logging.Logger.getLogger(LifeCycleFSMControlCodeGeneratorGUI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(LifeCycleFSMControlCodeGeneratorGUI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(LifeCycleFSMControlCodeGeneratorGUI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(LifeCycleFSMControlCodeGeneratorGUI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        //</editor-fold>

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            // Creating the frame through invokeLater keeps Swing work on the event dispatch
            // thread.
            public void run() {
                new LifeCycleFSMControlCodeGeneratorGUI().setVisible(true);
            }
        });
    }

    // Variables declaration                     
    private javax.swing.JButton jButtonChooseOutputDirectory;
    private javax.swing.JButton jButtonChooseSCXML;
    /**
     * Its handler is the only code that reads the four text fields together.
     */
    private javax.swing.JButton jButtonGenerateCode;
    private javax.swing.JFileChooser jFileChooserOutputDirectory;
    private javax.swing.JFileChooser jFileChooserSCXMLFile;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    /**
     * These text fields are read when Generate is pressed; the two path fields are also filled by
     * the Choose handlers.
     */
    private javax.swing.JTextField jTextFieldClassName;
    private javax.swing.JTextField jTextFieldOutputDirectory;
    private javax.swing.JTextField jTextFieldOutputPackage;
    private javax.swing.JTextField jTextFieldSCXMLPath;
    // End of variables declaration                   
}
