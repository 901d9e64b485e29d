/*
 * Passes "PRINT_EX", 780, null and false to the BCActionBase constructor.
 */
import com.bc.amviewxbeans.BCActionBase;

public class PrintActionFromPreview extends BCActionBase
{
    private static final String RESOURCE_BUNDLE_NAME = "EditMarkupAction";  
    
    public PrintActionFromPreview() {
        super("PRINT_EX", 780, null, false);
    }
}
