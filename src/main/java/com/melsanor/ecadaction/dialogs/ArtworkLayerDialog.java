/*
 * Modal dialog for a two-file comparison view that lets the user pick a physical layer of the PCB
 * file and then turns on only the PCB layers belonging to it. buildDialog lays out read-only file
 * name fields and a layer combo. It then calls assignBeans, which splits the two compared beans
 * into PCB and artwork, fills in the file names and lists the distinct non-blank "Physical Layer"
 * values of the PCB bean's LAYER entities. From construction until close the dialog listens for
 * model events, so it can redo that listing while the enumeration has not succeeded. Button 0
 * marks the matching layers visible and printable, then queues a job that applies them.
 */
package com.melsanor.ecadaction.dialogs;

import com.melsanor.core.PAN_LAYER;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextArea;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.Job;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;
import com.melsanor.vueframe.CompareFrame;
import com.melsanor.vueframe.VueFrame;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.Vector;

import javax.swing.WindowConstants;

public class ArtworkLayerDialog extends VueBasicDialog implements VueModelListener
{
   /**
    * Attribute key read from each entity, both when the combo is filled and when buttonAction
    * matches the chosen value, so both sides use the same key.
    */
   private static String layerAttribute = "Physical Layer";
   
   private CTextField artworkField;
   private CTextField pcbField;
   private CComboBox layerCombo;
   private VueBean artworkBean;
   private VueBean pcbBean;
   /**
    * LAYER entities from the latest enumeration; buttonAction scans them again to find the ones
    * carrying the chosen attribute value.
    */
   private Vector entities;
   /**
    * Result reported by enumEntities; while it is false, onModelEvent rebuilds the list on event
    * type 3.
    */
   private boolean entitiesEnumerated;
   
   public ArtworkLayerDialog(Window parent)
   {
      super(parent, "ECAD_PCBARTWORKCOMPARISON", null, true);
      VueFrame vf = getFrame();
      // Paired with removeModelListener in close.
      vf.getVueEventBroadcaster().addModelListener(this);
      setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
   }

   protected void buildDialog()
   {
      super.buildDialog();
      
      // Artwork label
      CLabel artworkLbl = GUIFactory.createLabel(getResource("ECAD_ARTWORKFILE"));
      artworkField = GUIFactory.createTextField();
      artworkField.setPreferredSize(new Dimension(300, 25));
      // PCB label
      CLabel pcbLbl = GUIFactory.createLabel(getResource("ECAD_PCBFILE"));
      pcbField = GUIFactory.createTextField();
      pcbField.setPreferredSize(new Dimension(300, 25));
      // Instructional text
      CTextArea instructions = GUIFactory.createTextArea();
      instructions.setText(getResource("ECAD_SELECTPHYSICALLAYER"));
      instructions.setEditable(false);
      instructions.setPreferredSize(new Dimension(100, 60));
      instructions.setBackground(getCenterPanel().getBackground());
      instructions.setLineWrap(true);
      instructions.setWrapStyleWord(true);
      Font font = artworkLbl.getFont();
      if (font != null) instructions.setFont(font);
      // Layer combo
      layerCombo = GUIFactory.createComboBox();
      layerCombo.setPreferredSize(new Dimension(300, 24));

      // Assemble dialog
      CPanel panel = GUIFactory.createPanel(new GridBagLayout());
      panel.setBorder(GUIFactory.createEmptyBorder(new Insets(5,5,5,5)));
      
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.anchor = GridBagConstraints.WEST;
      constraints.insets.right = 5;
      constraints.insets.top = 5;
      constraints.insets.right = 5;
      constraints.insets.left = 5;
      
      panel.add(artworkLbl, constraints);
      constraints.gridx++;
      panel.add(artworkField, constraints);
      
      constraints.gridx = 0;
      constraints.gridy++;
      panel.add(pcbLbl, constraints);
      constraints.gridx++;
      panel.add(pcbField, constraints);

      constraints.gridx = 0;
      constraints.gridy++;
      panel.add(instructions, constraints);
      constraints.gridx++;
      // Only the combo in the last row gets horizontal weight and fill, so it takes up any extra
      // width; the NORTH anchor lines it up with the top of the instruction text beside it.
      constraints.weightx = 1.0;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.anchor = GridBagConstraints.NORTH;
      panel.add(layerCombo, constraints);

      addToCenter(panel);
      
      // Runs last because fillFileNames and populateLayerList write into artworkField, pcbField
      // and layerCombo, which are created above.
      assignBeans();
   }
   
   private void assignBeans()
   {
      // The cast requires the active view to be a CompareFrame; any other view throws
      // ClassCastException.
      CompareFrame frame = (CompareFrame)getFrame().getActiveView();
      VueBean bean1 = frame.getFirstBean();
      VueBean bean2 = frame.getSecondBean();
      
      int bean1Hints = bean1.getFileInfo().getHints();
      // The first bean becomes the PCB only if this bit is set in its file-info hints; otherwise
      // the second bean is taken as the PCB without its hints being checked.
      if((bean1Hints & 0x100000) != 0) {
         pcbBean = bean1;
         artworkBean = bean2;
      }
      else {
         pcbBean = bean2;
         artworkBean = bean1;
      }
      fillFileNames();
      populateLayerList();
   }
   
   private void fillFileNames()
   {
      artworkField.setText(artworkBean.getFileInfo().getFileName());
      artworkField.setEditable(false);
      
      pcbField.setText(pcbBean.getFileInfo().getFileName());
      pcbField.setEditable(false);
   }
   
   private void populateLayerList()
   {
      // Cleared first so that a repeat call from onModelEvent does not append to the earlier
      // items.
      layerCombo.removeAllItems();
      
      // Get list of physical layers from vue
      Vue2DEntityEnumeratorImpl enumList = new Vue2DEntityEnumeratorImpl();
      enumList.addType("LAYER");
      // LAYER is the only type requested; the enumerator keeps every entity the controller passes
      // to nextEntity.
      entitiesEnumerated = pcbBean.getController().get2DController().enumEntities(enumList);
      entities = enumList.getEntities();
      Vector list = new Vector();
      if(entities != null && entities.size() > 0) {
         for(int i=0; i<entities.size(); i++) {
            Vue2DEntity entity = (Vue2DEntity)entities.elementAt(i);
            String attrib = (String)entity.getAttribute(layerAttribute);
            
            if((attrib == null) || (attrib.trim().equals(""))) {
               continue;
            }
            // Blank or missing values were skipped above, and a value is added only if it is not
            // already listed, which keeps first-seen order. Example: attributes Top, blank, Top,
            // Bottom give the combo Top, Bottom. Values are stored untrimmed, so " Top" and "Top"
            // would both appear.
            boolean found = false;
            for(int j=0; j<list.size(); j++) {
               String name = (String)list.elementAt(j);
               if(name.equals(attrib)) {
                  found = true;
                  break;
               }
            }
            if(!found) {
               list.addElement(attrib);
            }
         }
      }
      for(int i=0; i<list.size(); i++) {
         String attrib = (String)list.elementAt(i);
         layerCombo.addItem(attrib);
      }
   }
   
   public void onModelEvent(VueModelEvent event)
   {
      int type = event.getType();
      switch(type) {
         case 3:
            // Retries only while the last enumeration reported failure; once one succeeds, later
            // events leave the list alone.
            if(!entitiesEnumerated) { populateLayerList(); }
            break;            
         default: 
            break;
      }
   }
   
   protected void buttonAction(int buttonId)
   {
      switch(buttonId)
      {
         case 0:
            String selectedPhysicalLayer = (String)layerCombo.getCSelectedItem();
            // With no usable selection nothing changes, but super.buttonAction below still runs.
            if((selectedPhysicalLayer == null) || (selectedPhysicalLayer.trim().equals(""))) {
               break;
            }
            Vector selectedEntities = new Vector();
            // Exact string match against each entity's attribute; entities is non-null here
            // because getEntities returns the enumerator's own list.
            for(int i=0; i<entities.size(); i++) {
               Vue2DEntity entity = (Vue2DEntity)entities.elementAt(i);
               if(selectedPhysicalLayer.equals((String)entity.getAttribute(layerAttribute))) {
                  selectedEntities.addElement(entity);
               }
            }
            
            Vector selectedEntityNames = new Vector();
            for(int i=0; i<selectedEntities.size(); i++) {
               Vue2DEntity entity = (Vue2DEntity)selectedEntities.elementAt(i);
               selectedEntityNames.addElement(entity.getName());
            }
            // If no entity matched, the layer state is left untouched. Otherwise each PCB layer
            // whose name is among the selected entity names gets state 1 and printable, and every
            // other layer gets state 0 and not printable. Example: names L1 and L3 against layers
            // L1, L2, L3 turn only L2 off.
            if(selectedEntityNames.size() > 0) {
               final PAN_LAYER[] layers = pcbBean.getLayersState();
               for(int i=0; i<layers.length; i++) {
                  String layer = layers[i].getName();
                  boolean inSelectedEntities = selectedEntityNames.contains(layer);
                  layers[i].setState( (inSelectedEntities ? (byte) 1 : (byte) 0) );
                  layers[i].setPrintable(inSelectedEntities);
               }
              // Final copy so the anonymous job can reach the bean; the array edited above is
              // applied only when the job group runs the job, after the current layer set has been
              // switched to User Defined.
              final VueBean pcb = pcbBean;
              pcbBean.getRootJobGroup().add(new Job("Set Layers")
                 {
                    public void doWork()
                    {
                       pcb.getController().get2DController().setCurrentLayerSet("User Defined");
                       pcb.setLayersState(layers);
                    }
                 });
            }
            break;
            
         default:
            break;
      }
      // Called for every button id, after any layer work has been queued.
      super.buttonAction(buttonId);
   }

   public void close()
   {
      VueFrame vf = getFrame();
      if(vf != null) {
         // Unregisters the listener added in the constructor before the base close runs.
         vf.getVueEventBroadcaster().removeModelListener(this);
      }
      super.close();
   }
   
   /**
    * Collector passed to enumEntities. addType records the requested types, nextEntity appends
    * each delivered entity in order, and getEntities returns that same Vector.
    */
   class Vue2DEntityEnumeratorImpl implements Vue2DEntityEnumerator
   {
      Vector entityList;
      Vector typeList;
      
      public Vue2DEntityEnumeratorImpl()
      {
         entityList = new Vector();
         typeList = new Vector();
      }
      
      public int getNumTypes()
      {
         if(typeList.size() > 0) { return typeList.size(); }
         else return -1; // unsupported
      }
      
      public void addType(String type)
      {
         typeList.addElement(type);
      }
      
      public String getType(int t)
      {
         return (String)typeList.elementAt(t);
      }
      
      public int getNumEntities(String type)
      {
         // Per-type counts and names are not supplied; entities arrive only through nextEntity.
         return -1;
      }
      
      public String getEntityName(String type, int idx)
      {
         return null;
      }
      
      public void nextEntity(Vue2DEntity entity)
      {
         entityList.addElement(entity);
      }
      
      public Vector getEntities()
      {
         return entityList;
      }
   }
}
