/*
 * A toolbar action that shows an info message through the button helper and then sends
 * notification type 1 with code 778 to the viewer bean. It reads the same "EnablePrintCmd"
 * property as PrintActionEx, so both actions are turned on or off together by one setting. File
 * event 9 with the parameter "100" sets a static loaded flag, and other events are only logged.
 */
import com.bc.amviewxbeans.BCActionHelper;
import com.melsanor.vueaction.VueAction;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.event.ActionEvent;

public class PrintPreviewActionEx extends VueAction {
    
    private static final boolean VERBOSE = true;
    private static final String RESOURCE_BUNDLE_NAME = "EditMarkupAction";  
    private static final String BUTTON_ID = "PRINT_PREVIEW_EX";
    /**
     * This static flag is shared by all instances, and this class only ever sets it to true.
     */
    private static boolean m_fFileLoaded = false;  
    public  BCActionHelper m_BtnHelper = null;
    
   
    public PrintPreviewActionEx() {
        super(BUTTON_ID, "/" + RESOURCE_BUNDLE_NAME);
        setViewListener(true);
        m_BtnHelper = new BCActionHelper(this, RESOURCE_BUNDLE_NAME, BUTTON_ID);
    }

    public void perform() {
        // The message is shown before the notification, and it appears even when no performer bean
        // is attached.
        m_BtnHelper.ShowInfoMsg("Perform Action PrintPreviewActionEx!!!!");
        VueBean vueBean = getPerformer();
        if (vueBean != null) {
            // Code 778 is sent only when a performer bean exists.
            vueBean.notifyVueEvent(1, 778); 
        }
    }

    public void addViewToContext(Object context, String includedViews)
    {
        // Prepare must run before the property is read or the button is inserted.
        m_BtnHelper.Prepare(getPerformer(), getFrame());
        boolean fEnable = true;  
        String strValue = m_BtnHelper.GetProperty("EnablePrintCmd");
        // For example, a missing or empty value disables the action, "0" disables it, and "1"
        // enables it.
        if (strValue != null && !strValue.isEmpty())
        {
            if (strValue.equals("0"))
                fEnable = false;                
            else
                fEnable = true;
        }else
            fEnable = false;
        
        // The button is inserted only when the action is enabled.
        if (fEnable) 
            m_BtnHelper.InsertButton(context);
        System.out.println("Set PrintPreviewActionEx enable " + fEnable);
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
        // Events 4 and 18 are only logged. Event 9 sets the loaded flag only when its parameter's
        // text is "100".
        switch (e.getEvent())
        {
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
