/*
 * Swing window that batch-measures wave files: the File menu chooses a working directory, picks
 * files, and sets the block size and the normalization flag. Run builds one SoundMeter per chosen
 * file and appends its CSV row to the text area, under a version line and a column header. Clear
 * empties the area and Copy puts its text on the system clipboard. The menu handlers only store
 * state in fields (ourFileList, BlockSize, normalize_data), and Run reads those fields when
 * pressed, so the settings may be changed in any order before running. Both file dialogs reuse one
 * JFileChooser and restore its modes after use.
 */
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

    public class SMeter extends JFrame {
       /**
        * Single chooser shared by both File menu actions; each action changes its title, selection
        * mode or multi-selection, and the other action relies on those settings being put back.
        */
       JFileChooser ourJFC;
       /**
        * Files picked last; null until the first confirmed pick, and Run does nothing while it is
        * null or empty.
        */
       File[] ourFileList;
       /**
        * Frames per analysis block handed to each SoundMeter at Run time; changed only through the
        * BlockSize menu item.
        */
       int BlockSize=1024;
       /**
        * Holds only the meter for the file that Run processed last.
        */
       SoundMeter sm;
       /**
        * Copy of the Normalize data checkbox state, kept current by its change listener and passed
        * to SoundMeter as its normalize flag.
        */
       boolean normalize_data=false;

        /**
         * Creates a new instance of SMeter
         */
        public SMeter() {
          super( "SoundMeter version 0.09 (15 March 06)");
          ourJFC = new JFileChooser( );
          // Starts the chooser in the directory the program was launched from.
          ourJFC.setCurrentDirectory( new java.io.File( System.getProperty( "user.dir")));
          initComponents();
          // Must follow initComponents, which creates the checkbox; it makes the checkbox show the
          // field's initial value.
          NormalizeCheckBoxMenuItem1.setSelected( normalize_data);
        }
        
       /**
        * When true, Pick files prints every chosen path to standard output.
        */
       static final boolean DEBUG = true;
       
        /** This method is called from within the constructor to
         * initialize the form.
         */
        private void initComponents() {//GEN-BEGIN:initComponents
            // Builds the widgets and wires every button and menu item to its handler. Layout uses
            // GridBagLayout: the text area sits in the default cell and the button panel at column
            // 0, row 1 beneath it.
            jPanel1 = new javax.swing.JPanel();
            RunButton = new javax.swing.JButton();
            ClearButton = new javax.swing.JButton();
            CopyButton = new javax.swing.JButton();
            jTextArea1 = new javax.swing.JTextArea();
            jMenuBar1 = new javax.swing.JMenuBar();
            jMenu1 = new javax.swing.JMenu();
            ChangeDirMenuItem = new javax.swing.JMenuItem();
            PickFilesMenuItem = new javax.swing.JMenuItem();
            jSeparator1 = new javax.swing.JSeparator();
            BSMenuItem = new javax.swing.JMenuItem();
            NormalizeCheckBoxMenuItem1 = new javax.swing.JCheckBoxMenuItem();

            getContentPane().setLayout(new java.awt.GridBagLayout());

            setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
            RunButton.setText("Run");
            RunButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    RunButtonActionPerformed(evt);
                }
            });

            jPanel1.add(RunButton);

            ClearButton.setText("Clear");
            ClearButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    ClearButtonActionPerformed(evt);
                }
            });

            jPanel1.add(ClearButton);

            CopyButton.setText("Copy");
            CopyButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    CopyButtonActionPerformed(evt);
                }
            });

            jPanel1.add(CopyButton);

            java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
            gridBagConstraints1.gridx = 0;
            gridBagConstraints1.gridy = 1;
            getContentPane().add(jPanel1, gridBagConstraints1);

            // Fixes the preferred size of the text area's scroll pane at 600 by 320 pixels so that
            // pack sizes the window around it; rows past its height scroll.
            javax.swing.JScrollPane jScrollPane1 = new javax.swing.JScrollPane(jTextArea1);
            jScrollPane1.setPreferredSize(new java.awt.Dimension(600, 320));
            getContentPane().add(jScrollPane1, new java.awt.GridBagConstraints());

            jMenu1.setText("File");
            ChangeDirMenuItem.setText("ChangeDir");
            ChangeDirMenuItem.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    ChangeDirMenuItemActionPerformed(evt);
                }
            });

            jMenu1.add(ChangeDirMenuItem);

            PickFilesMenuItem.setText("Pick files");
            PickFilesMenuItem.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    PickFilesMenuItemActionPerformed(evt);
                }
            });

            jMenu1.add(PickFilesMenuItem);
            jMenu1.add(jSeparator1);
            BSMenuItem.setText("BlockSize");
            BSMenuItem.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    BSMenuItemActionPerformed(evt);
                }
            });

            jMenu1.add(BSMenuItem);
            NormalizeCheckBoxMenuItem1.setText("Normalize data");
            // A change listener fires on arming and rollover as well as on selection, but the
            // handler only re-reads isSelected, so the extra events leave normalize_data
            // unchanged.
            NormalizeCheckBoxMenuItem1.addChangeListener(new javax.swing.event.ChangeListener() {
                public void stateChanged(javax.swing.event.ChangeEvent evt) {
                    NormalizeCheckBoxMenuItem1StateChanged(evt);
                }
            });

            jMenu1.add(NormalizeCheckBoxMenuItem1);
            jMenuBar1.add(jMenu1);
            setJMenuBar(jMenuBar1);
            // pack sizes the frame from the preferred sizes set above, so it must come after every
            // component is added.
            pack();
        }//GEN-END:initComponents
        
        private void NormalizeCheckBoxMenuItem1StateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_NormalizeCheckBoxMenuItem1StateChanged
            normalize_data= NormalizeCheckBoxMenuItem1.isSelected();
        }//GEN-LAST:event_NormalizeCheckBoxMenuItem1StateChanged
        
        private void CopyButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_CopyButtonActionPerformed
          // Copies the whole text of the area, not a selection; the StringSelection serves as both
          // the contents and the clipboard owner.
          StringSelection ss = new StringSelection(jTextArea1.getText());
          Toolkit toolkit = getToolkit();
          Clipboard clip = toolkit.getSystemClipboard();
          clip.setContents( ss, ss);
        }//GEN-LAST:event_CopyButtonActionPerformed
        
        private void ClearButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_ClearButtonActionPerformed
            // Setting null text empties the area and drops all previous results.
            jTextArea1.setText( null);
        }//GEN-LAST:event_ClearButtonActionPerformed
        
        private void ChangeDirMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_ChangeDirMenuItemActionPerformed
           if (ourJFC == null)
                  ourJFC = new javax.swing.JFileChooser( );
               // The chooser is switched to directories only for this dialog and switched back to
               // files and directories at the end, whatever the user answered.
               ourJFC.setDialogTitle( "Select working directory");
               ourJFC.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY);

               int returnVal = ourJFC.showOpenDialog( this);

               // Only Cancel is tested; on approval the chosen directory is stored as the user.dir
               // property and becomes the chooser's starting directory for Pick files.
               if (returnVal != JFileChooser.CANCEL_OPTION) {
                  File file = ourJFC.getSelectedFile( );
                  System.setProperty( "user.dir", file.getAbsolutePath( ));
                  ourJFC.setCurrentDirectory( file);
               }

               System.out.println(
                  "Working directory is " + System.getProperty( "user.dir"));
            ourJFC.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES);

        }//GEN-LAST:event_ChangeDirMenuItemActionPerformed
        
    private void BSMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_BSMenuItemActionPerformed
        // showInputDialog returns null on Cancel, which leaves BlockSize as it was. Text that is
        // not an integer also keeps the old value and only prints the parse exception: typing 2048
        // sets 2048, while typing 2k changes nothing.
        String temp= JOptionPane.showInputDialog( null, "BlockSize");
        if (temp != null) {
            try {
                BlockSize = Integer.parseInt( temp);
            }
            catch (Exception e) {System.out.println (e.toString());}
        }
    }//GEN-LAST:event_BSMenuItemActionPerformed
    
    private void PickFilesMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_PickFilesMenuItemActionPerformed
       // Multi-selection is enabled only for this dialog and turned off again when it closes, so
       // the directory dialog keeps choosing a single entry.
       ourJFC.setDialogTitle( "Select files");
       ourJFC.setMultiSelectionEnabled( true);
       int ans = ourJFC.showOpenDialog( this);
       // A cancelled dialog keeps the previous file list.
       if (ans ==JFileChooser.CANCEL_OPTION)
         { ourJFC.setMultiSelectionEnabled( false); return; }
       ourFileList = ourJFC.getSelectedFiles( );
       ourJFC.setMultiSelectionEnabled( false);
       if (DEBUG) for ( int i = 0; i< ourFileList.length; ++i)
          System.out.println( ourFileList[ i].getPath( ));
    }//GEN-LAST:event_PickFilesMenuItemActionPerformed
    
    private void RunButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_RunButtonActionPerformed
      // Nothing is written until at least one file has been picked.
      if (ourFileList == null || ourFileList.length <= 0) return;
      // Each run appends its own version line and header before the rows, so repeated runs stack
      // complete blocks of output in the area.
      jTextArea1.append( SoundMeter.versionInfo + "\n");
      // use dummy SoundMeter object to write data labels:
      jTextArea1.append( new SoundMeter().dataLabels( 2));
      // The header always names the columns for two channels, whatever the files contain. Each
      // SoundMeter does its whole analysis in its constructor, so this loop reads every file in
      // turn before the handler returns. A file that cannot be opened throws from SoundMeter, which
      // ends this run after the rows already appended.
      for ( int f=0; f<ourFileList.length; ++f) {
         sm = new SoundMeter( ourFileList[ f].getAbsolutePath(), BlockSize, normalize_data);
         jTextArea1.append( sm.results());
      }
    }//GEN-LAST:event_RunButtonActionPerformed
        
        /**
         * @param args the command line arguments
         */
        public static void main(String args[]) {
          // Creates and shows the window on the event dispatch thread, as Swing requires.
          java.awt.EventQueue.invokeLater(new Runnable() {
                public void run() {
                    new SMeter().setVisible(true);
                }
            });
        }
        
        // Variables declaration - do not modify//GEN-BEGIN:variables
        private javax.swing.JMenuItem BSMenuItem;
        /**
         * Widgets created in initComponents; all are null until it runs.
         */
        private javax.swing.JMenuItem ChangeDirMenuItem;
        private javax.swing.JButton ClearButton;
        private javax.swing.JButton CopyButton;
        private javax.swing.JMenuItem PickFilesMenuItem;
        private javax.swing.JButton RunButton;
        private javax.swing.JMenu jMenu1;
        private javax.swing.JMenuBar jMenuBar1;
        private javax.swing.JPanel jPanel1;
        private javax.swing.JSeparator jSeparator1;
        private javax.swing.JTextArea jTextArea1;
        private javax.swing.JCheckBoxMenuItem NormalizeCheckBoxMenuItem1;
        // End of variables declaration//GEN-END:variables
    }
