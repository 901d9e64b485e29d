/*
 * A toolbar action that, when run, sends notification type 1 with code 874 to the current viewer
 * bean. The constructor marks it not selectable and disabled, turns view listening on, and creates
 * the button helper. addViewToContext has that helper prepare with the performer and frame and
 * then insert the button into the given context. The file and view event handlers only log what
 * they receive.
 */
import com.bc.amviewxbeans.BCActionHelper;
import com.melsanor.vueaction.VueAction;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.event.ActionEvent;

public class BCActionSetInfoHotspot extends VueAction
{
    private static final String RESOURCE_BUNDLE_NAME = "EditMarkupAction"; 
    private static final String BUTTON_ID = "SET_HOTSPOT_INFO";
    /**
     * Created in the constructor and used by addViewToContext, so it is set before any view is
     * added.
     */
    public  BCActionHelper m_BtnHelper          = null;  
   
    public BCActionSetInfoHotspot() {
        // The second argument combines "/" with the bundle name, giving "/EditMarkupAction".
        super(BUTTON_ID, "/" + RESOURCE_BUNDLE_NAME);        
        m_BtnHelper = new BCActionHelper(this, RESOURCE_BUNDLE_NAME, BUTTON_ID);
        setSelectable(false);
        setEnabled(false);
        setViewListener(true);     
    }

    @Override
    public void addViewToContext(Object context, String includedViews)
    {
        // Prepare runs first so that the helper holds the performer bean and frame before
        // InsertButton places the button.
        m_BtnHelper.Prepare(getPerformer(), getFrame());
        m_BtnHelper.InsertButton(context); 
    }

    public void perform(){
        System.out.println("Perform BCActionSetInfoHotspot:!!!!");
        VueBean vueBean = getPerformer();
        // With no performer bean attached, a click does nothing.
        if (vueBean != null){
            vueBean.notifyVueEvent(1,874);
        }
    }

    public void actionPerformed(ActionEvent e){
        perform();
        
    }
    
    /**
      * Handles file events (file set, load progress, page loaded).
      * @param e VueEvent
      */
     public void onFileEvent(VueEvent e) {
         // Events 4 and 18 are only logged. Event 9 also checks its parameter, and any other code
         // is ignored.
         switch (e.getEvent()) {
              case 4:
              System.out.println("BCActionSetInfoHotspot:VueEvent.ONSETFILE");
              break;

              case 9:
              System.out.println("BCActionSetInfoHotspot:VueEvent.ONPAGELOADED");
                  Object objParam = e.getParameter();
                  if (objParam != null) {
                      String strParam = objParam.toString();
                      // The parameter is compared as text, so an Integer 100 matches through
                      // toString, while "100.0" or a null parameter does not.
                      if (strParam.equals("100")) {
                          System.out.println(" BCActionSetInfoHotspot:ActionListener - File Loaded");
                      }
                  }
              break;

              case 18:
              System.out.println("BCActionSetInfoHotspot:VueEvent.ONPAGELOADED");
              break;

              default:
              break;
         }
     }

    /**
     * Handles view events (paint, view change, options change).
     * @param e VueEvent
     */
    public void onViewEvent(VueEvent e){
        // These three view codes are only logged, and all other codes are ignored.
        switch (e.getEvent()){
            case 3011:
                System.out.println("BCActionSetInfoHotspot:VueEvent.ONENDPAINT");
                break;
            case 3020:
                System.out.println("BCActionSetInfoHotspot:VueEvent.ONVIEWCHANGED");
                break;
            case 3040:
                System.out.println("BCActionSetInfoHotspot:VueEvent.ONOPTIONSCHANGED");
                break;
            default:
                break;
        }
    }
}
