/*
 * A toolbar action that sends notification type 1 with code 781 to the viewer bean when clicked.
 * It starts disabled. When its view is added, the button helper reads the property
 * "EnableConvert", and the button is inserted and the action enabled only when that value is
 * non-empty and not "0". File and view events are only logged.
 */
import com.bc.amviewxbeans.BCActionHelper;
import com.melsanor.vueaction.VueAction;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.event.ActionEvent;

public class ConvertExAction extends VueAction {
    private static final boolean VERBOSE = true;
    private static final String RESOURCE_BUNDLE_NAME = "EditMarkupAction"; 
    private static final String BUTTON_ID = "CONVER_EX";
    public  BCActionHelper m_BtnHelper  = null; 
    
 
    public ConvertExAction() {
        super(BUTTON_ID, "/" + RESOURCE_BUNDLE_NAME);
        // The action stays disabled until addViewToContext reads the enable property.
        setEnabled(false);
        setViewListener(true);
        m_BtnHelper = new BCActionHelper(this, RESOURCE_BUNDLE_NAME, BUTTON_ID);
    }

    public void perform() {
        System.out.println("Perform ConvertExAction!!!!");
        VueBean vueBean = getPerformer();
        if (vueBean != null) {
            // Nothing is sent when no performer bean is attached.
            vueBean.notifyVueEvent(1, 781);
        }
    }

    @Override
    public void addViewToContext(Object context, String includedViews) {
        // Prepare must run before GetProperty and InsertButton, because both go through the
        // prepared helper.
        m_BtnHelper.Prepare(getPerformer(), getFrame());
        boolean fEnable = true;
        String strValue = m_BtnHelper.GetProperty("EnableConvert");
        // For example, a null or "" value gives false, "0" gives false, and "1" or any other text
        // gives true.
        if (strValue != null && !strValue.isEmpty()){
            if (strValue.equals("0"))
                fEnable = false;
            else
                fEnable = true;
        }else
            fEnable = false;
        
        // A disabled action gets no button at all, because the insert and the enable state follow
        // the same flag.
        if (fEnable)
            m_BtnHelper.InsertButton(context);     
        
        System.out.println("Set ConvertExAction enable " + fEnable);
        setEnabled(fEnable);
    }
    
    public void actionPerformed(ActionEvent e) {
        perform();
    }

    /**
      * Handles file events (file set, load progress, page loaded).
      * @param e VueEvent
      */
    public void onFileEvent(VueEvent e) {
        // Only event 9 looks at its parameter, and it just logs when the parameter's text is
        // "100". Events 4 and 18 are only logged.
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
        // These view codes are only logged.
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
