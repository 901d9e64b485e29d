/*
 * A selectable toolbar action that starts or ends an edit-markup session through notification type
 * 3 with code 777. When its button is clicked, it reads the "EditMarkupsSession" profile flag. If
 * the flag is set, perform runs directly. If not, a popup menu is built with one item per entry in
 * the frame property "RED_LAER_DEFS". Each item is named by its 1-based index and is wired back to
 * this action, so choosing one returns through actionPerformed into performSubAction, which sends
 * 777 with that index. The button is added and the action enabled only when "EnableRedlines" is
 * non-empty and not "0".
 */
import com.bc.amviewxbeans.BCActionHelper;
import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.GUIFactory;
import com.melsanor.mrkaction.ColorIcon;
import com.melsanor.vueaction.VueAction;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.VueFrame;
import com.melsanor.vuelink.wsclient.artifact.MarkupList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

public class StartEditMarkupAction extends VueAction {
    private static final boolean VERBOSE = true;
    private static final String RESOURCE_BUNDLE_NAME = "EditMarkupAction"; 
    private static final String START_EDIT_MARKUP_POPUP_MENU_NAME = "STARTEDITMARKUP";
    private static final String BUTTON_ID = "START_EDIT_REDLINES";
    /**
     * Static, so it is shared by all instances, and it is only set to true, on the file event that
     * carries "100".
     */
    private static boolean m_fFileLoaded = false;
    public  BCActionHelper m_BtnHelper = null;
     

    public StartEditMarkupAction() {
        super(BUTTON_ID, "/" + RESOURCE_BUNDLE_NAME);
        // Selectable so that perform and performSubAction can mirror the session flag in the
        // button's selected state.
        setSelectable(true);
        setViewListener(true);   
        // Sets VueAction's private field acceptingSubActions by reflection, so that a choice runs
        // performSubAction; any failure is only printed, so the constructor still completes.
        SetBooleanField("acceptingSubActions", true);   
        m_BtnHelper = new BCActionHelper(this, RESOURCE_BUNDLE_NAME, BUTTON_ID);
    }

    public void perform() {
        System.out.println("StartEditMarkupAction - Perform Action!");
        VueBean vueBean = getPerformer();
        if (vueBean != null) {
            // The flag comes from section "Options" and defaults to false when absent, so the
            // button shows the stored state before the notification goes out.
            boolean select = vueBean.getProfile().getBoolean("Options", "EditMarkupsSession", false);
            System.out.println("Action StartEditMarkup111 - selected = " + select);
            setSelected(select);
            
            // The owner may be null, in which case the save preparation is skipped. When present,
            // it is called before code 777 is sent.
            if (m_BtnHelper != null && m_BtnHelper.m_pOwner != null){
                m_BtnHelper.m_pOwner.PrepareSaveRedlines();
            }
            // Notification type 3 with code 777 carries no layer choice here, unlike
            // performSubAction.
            vueBean.notifyVueEvent(3, 777); 
        }
    }
    
    /**
     * Set boolean member value
     *
     * @param strFld field name
     * @param bVal   value
     */
    protected void SetBooleanField(String strFld, boolean bVal)
    {
        try
        {        
            // The lookup is made on VueAction.class rather than getClass(), because
            // getDeclaredField only sees fields declared on that exact class, not inherited ones.
            Field field = VueAction.class.getDeclaredField(strFld);
            // This is needed because the field is private, and setBoolean would otherwise throw
            // IllegalAccessException.
            field.setAccessible(true); 
            field .setBoolean(this, bVal);                    
        }
        catch (Exception ex)
        {
           // A missing field or a refused access is printed and swallowed, so the caller cannot
           // tell that the value was not set.
           ex.printStackTrace();
        }
    }
    
    @Override
    public void addViewToContext(Object context, String includedViews)
    {
      System.out.println("StartEditMarkupAction - addViewToContext!");
       m_BtnHelper.Prepare(getPerformer(), getFrame());
       boolean fEnable = true;  
       // The same property rule applies: a null or empty value, or "0", disables the action and
       // skips the button.
       String strValue = m_BtnHelper.GetProperty("EnableRedlines");
       if (strValue != null && !strValue.isEmpty())
       {
           if (strValue.equals("0"))
              fEnable = false;                
           else
              fEnable = true;
       }else
           fEnable = false;

         if (fEnable) 
             m_BtnHelper.InsertButton(context);
         // Enabled only when the property allows it, so a disabled action has no button inserted.
         setEnabled(fEnable);        
    }
    
    public void performSubAction(String subActionName) {
        System.out.println("Perform SubAction!!!!");
        VueBean vueBean = getPerformer();
        if (vueBean != null) {
            // The selected state is refreshed from the same "Options" flag as in perform.
            boolean select = vueBean.getProfile().getBoolean("Options", "EditMarkupsSession", false);
            System.out.println("Action StartEditMarkup111 - selected = " + select);
            setSelected(select);
            
            // subActionName is the chosen menu item's name, the layer index as text such as "2",
            // sent along with code 777.
            vueBean.notifyVueEvent(3, 777 , subActionName);
        }
    }
    
    public boolean GetEditMarkupState(){
        boolean fRes = false;
        VueBean vueBean = getPerformer();
        if (vueBean != null){
            try {
                // This reads section "OPTIONS". Any exception is logged and the method returns
                // false, which actionPerformed treats as no session.
                fRes = vueBean.getProfile().getBoolean("OPTIONS", "EditMarkupsSession", false);
            } catch (Exception ex) {
                System.out.println("SaveEditMarkupState Exception" + ex.toString());
            }    
        }     
        return fRes;
    }    
    
    public void actionPerformed(ActionEvent e) {
       Object source = e.getSource();
       // Sources that are not CAbstractButton are ignored.
       if (source instanceof CAbstractButton)
       {           
         // Menu items come from the layer popup built below, so a menu item source means a layer
         // was chosen.
         if (source instanceof CMenuItem) 
         {
           CMenuItem item = (CMenuItem)source;
           String strItem = item.getName();
           performSubAction(strItem); 
         }
         else
         {
             // True when no session is on. In that case a layer menu is offered; otherwise perform
             // runs directly.
             boolean fSetEditMode = !GetEditMarkupState(); 
           if (!fSetEditMode)
           {
               perform();
           }
           else
           {
                CPopupMenu menuPrv = GUIFactory.createPopupMenu();         
                if (menuPrv != null)
                {
                    try
                    {
                        VueFrame vueframeTmp = getFrame();
                        if (vueframeTmp != null)
                        {
                            // This is an unchecked cast, and a value of the wrong type throws an
                            // exception that the catch below prints.
                            List<MarkupList> lstRedDefs = (List<MarkupList>) vueframeTmp.getFrameProperty("RED_LAER_DEFS");            
                            // A null or empty layer list skips the menu and calls perform straight
                            // away.
                            if (( lstRedDefs != null ) && (lstRedDefs.size() > 0))
                            {
                                Iterator<MarkupList> it = lstRedDefs.iterator();
                                boolean fFirstLayer = true;                      
                                // Indices start at 1, so three layers give items named "1", "2"
                                // and "3" in list order.
                                int nInd = 1;
                                while (it.hasNext()) 
                                {
                                    MarkupList pLayer = it.next();                    
                                    {
                                        CMenuItem layerItem = GUIFactory.createMenuItem(); 
                                        layerItem.setText(pLayer.getName());
                                        String strInd = Integer.toString(nInd);
                                        layerItem.setName(strInd); 
                                        // Registering this action as the listener sends a menu
                                        // choice back into actionPerformed's CMenuItem branch.
                                        layerItem.addActionListener(this);  
                                        Color clrEnt = new Color(pLayer.getMarkupDefColor());   
                                        // stored color has red and blue swapped
                                        int nRed    = clrEnt.getRed();    
                                        int nBlue   = clrEnt.getBlue();        
                                        int nGreen  = clrEnt.getGreen(); 
                                        // For example, a stored 0x0000FF makes Color(0,0,255), and
                                        // the swap turns it into Color(255,0,0).
                                        clrEnt = new Color(nBlue,  nGreen, nRed);
                                        // Each item gets a 16-pixel color swatch of the corrected
                                        // layer color.
                                        layerItem.setIcon(new ColorIcon(clrEnt, 16));                    
                                        menuPrv.add(layerItem);
                                        nInd++;
                                    }        
                                }       
                                CAbstractButton btnPressed = (CAbstractButton)source;
                                Rectangle rcBtn = btnPressed.getBounds();
                                // The menu opens just below the pressed button: x is 0 and y is
                                // the button's height.
                                menuPrv.show((Component)source, 0, rcBtn.getSize().height);
                                
                            }
                            else
                                perform();
                        }//if (vueframeTmp != null)
                    }
                    catch (Exception ex)
                    {
                        // Any failure while building the menu is printed, and then neither a menu
                        // nor perform runs.
                        ex.printStackTrace();
                    }
                }//if (menuPrv != null)       
            }  
         }    
       }
    }    

    /**
      * Handles file events (file set, load progress, page loaded).
      * @param e VueEvent
      */
    public void onFileEvent(VueEvent e) {
        // Events 4 and 18 are only logged. Event 9 sets the static loaded flag when its
        // parameter's text is "100".
        switch (e.getEvent()) {
             case 4:
             System.out.println("VueEvent.ONSETFILE");
             break;

             case 9:
                 System.out.println("VueEvent.ONPAGELOADED");
                 Object objParam = e.getParameter();
                 if (objParam != null) {
                     String strParam = objParam.toString();
                     if (strParam.equals("100")) {
                         System.out.println(" ActionListener - File Loaded");
                         m_fFileLoaded = true;
                     }
                 }
             break;

             case 18:
             System.out.println("VueEvent.ONPAGELOADED");
             break;

             default:
             break;
        }
    }

    /**
     * Handles view events (paint, view change, options change).
     * @param e VueEvent
     */
    public void onViewEvent(VueEvent e) {
        // These view codes are only logged, and other codes are ignored.
        switch (e.getEvent()) {
            case 3011:
                System.out.println("VueEvent.ONENDPAINT");
                break;
            case 3020:
                System.out.println("VueEvent.ONVIEWCHANGED");
                break;
            case 3040:
                System.out.println("VueEvent.ONOPTIONSCHANGED");
                break;
            default:
                 break;
        }
    }
}
