/*
 * A selectable toolbar action that sends notification type 1 with code 782 to the viewer bean when
 * clicked. It is usable only when the open file has type 1 and a color depth of 1. CheckState
 * works out both the enabled flag and the selected flag; it returns the first and stores the
 * second in m_fSelected. When the view is added and the state check fails, the toolbar context is
 * kept. When the file-event parameter "100" arrives later, the action sends code 799, checks its
 * state again, and can then insert its button into that kept context.
 */
import com.bc.amviewxbeans.BCActionHelper;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.vueaction.VueAction;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.event.ActionEvent;

public class InvertExAction extends VueAction
{
    private static final boolean VERBOSE = true;
    private static final String RESOURCE_BUNDLE_NAME = "EditMarkupAction"; 
    private static final String BUTTON_ID = "INVERT_EX";
    public  BCActionHelper m_BtnHelper  = null;  
    /**
     * Written as a side effect of CheckState and read just after it, so CheckState must run before
     * each setSelected call.
     */
    public  boolean m_fSelected = false;
    /**
     * Holds the context only when no button was inserted at view time; onFileEvent uses it to
     * insert the button late.
     */
    public  Object  m_Toolbar   = null;    
 
    public InvertExAction() {
        super(BUTTON_ID, "/" + RESOURCE_BUNDLE_NAME);
        setViewListener(true);      
        m_BtnHelper = new BCActionHelper(this, RESOURCE_BUNDLE_NAME, BUTTON_ID);
        // The action is selectable so that its selected state can show the image flag read in
        // CheckState.
        setSelectable(true);  
        setEnabled(false);          
    }

    public void perform(){
        System.out.println("Perform InvertExAction!!!!");
        VueBean vueBean = getPerformer();
        if (vueBean != null){
            vueBean.notifyVueEvent(1,782);
        }
    }

    public boolean CheckState()
    {
        System.out.println("InvertExAction CheckState");
        VueBean vueBean = getPerformer();
        boolean fEnable = false;
        // Cleared on every call, so a failed check never leaves an earlier selection in place.
        m_fSelected = false;
        if (vueBean != null){
            int nType = vueBean.getFileType();
            if (nType == 1){
                PAN_CtlFileInfo fi = vueBean.getFileInfo();
                if (fi != null){
                    System.out.println("InvertExAction ColorDepth = " + fi.getColorDepth());
                }
                // For example, a type 1 file with depth 1 enables the action, while depth 8 or a
                // null info object leaves it disabled.
                if ((fi != null) && (1 == fi.getColorDepth())){
                    //Invert works only for BW images
                    fEnable = true;
                    // The action is selected only when getImageEx(2) returns exactly 1L.
                    m_fSelected = vueBean.getImageEx(2) == 1L;
                }
            }
            else{
                System.out.println("InvertExAction - FileType = " + nType);
            }
        }
        else
            System.out.println("InvertExAction - no VueBeans!!!");
        
        return fEnable;
    }
    
    public void addViewToContext(Object context, String includedViews)
    {
        m_BtnHelper.Prepare(getPerformer(), getFrame());
        // The state is checked after Prepare, and the performer bean is read again inside
        // CheckState.
        boolean fEnable = CheckState();   
        if (fEnable)
            m_BtnHelper.InsertButton(context); 
        else
            m_Toolbar = context;
        // The enabled state is applied whether or not the button was inserted, so a later load
        // event can turn it on.
        setEnabled(fEnable);   
        setSelected(m_fSelected);          
    }

    public void actionPerformed(ActionEvent e){
        perform();
    }
    
    /**
      * Handles file events (file set, load progress, page loaded).
      * @param e VueEvent
      */
    public void onFileEvent(VueEvent e) {
        switch (e.getEvent()) {
             case 4:
             System.out.println("InvertExAction VueEvent.ONSETFILE");
             break;

             case 18:
             // Event 18 is only logged here. Event 9 carrying "100" does the state refresh.
             System.out.println("InvertExAction VueEvent.ONPAGELOADED");                
             break;

             case 9:
                 System.out.println("VueEvent.ONPROGRESS");
                 Object objParam = e.getParameter();
                 if (objParam != null) {
                     String strParam = objParam.toString();
                     if (strParam.equals("100")){
                         System.out.println("InvertExAction ActionListener - File Loaded");
                         VueBean vueBean = getPerformer();  
                         if (vueBean != null)
                            vueBean.notifyVueEvent(1, 799);  
                          //Invert enable state
                         boolean fEnable = CheckState();
                         // Checking m_btn keeps the button from being inserted twice. m_Toolbar is
                         // set only when the button was not inserted at view time.
                         if (fEnable && m_Toolbar != null && m_BtnHelper.m_btn == null)
                             m_BtnHelper.InsertButton(m_Toolbar);  
                         setEnabled(fEnable);
                         setSelected(m_fSelected);  
                     }
                 }
             break;

             default:
             break;
        }
    }

    /**
     * Handles view events (paint, view change, options change).
     * @param e VueEvent
     */
    public void onViewEvent(VueEvent e)
    {
        // These view codes are only logged.
        switch (e.getEvent())
        {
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
