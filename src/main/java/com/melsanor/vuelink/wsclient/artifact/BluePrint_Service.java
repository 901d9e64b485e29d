/*
 * JAX-WS client service for the BluePrint web service. A static initializer resolves the WSDL
 * location once, relative to this class's package directory. The no-argument constructor uses that
 * location with a fixed service name, and the other constructor takes both from the caller.
 * getBluePrint returns a proxy for the BasicHttpBinding_BluePrint port, either with default
 * settings or with the given features.
 */
package com.melsanor.vuelink.wsclient.artifact;

import com.melsanor.vuelink.wsclient.DMS;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "BluePrint", 
                  wsdlLocation = "http://localhost:9090/FakeWS4ISDK/BluePrint?wsdl",
                  targetNamespace = "artifact.wsclient.vuelink.melsanor.com") 
public class BluePrint_Service extends Service {

    /**
     * Set once when the class loads, and left null if the URL could not be built.
     */
    private static final URL BLUEPRINT_WSDL_LOCATION;

    private static final Logger logger = Logger.getLogger(BluePrint_Service.class.getName());

    static {
        URL url = null;
        try {
        	// The WSDL location is resolved relative to this class's package
        	URL baseUrl = BluePrint_Service.class.getResource(".");
        	System.out.println("Get BaseURL!!! 222");
        	url = new URL(baseUrl, DMS.WSDL);
        	System.out.println("Have BaseURL!!!");
        } catch (MalformedURLException e) {
            // After this failure url stays null, so the no-argument constructor passes a null WSDL
            // location to Service.
            logger.warning(new StringBuilder("Failed to create URL for the wsdl Location: '").append(DMS.WSDL)
                    .append("', retrying as a local file").toString());
            logger.warning(e.getMessage());
        }
        BLUEPRINT_WSDL_LOCATION = url;
    }

    /**
     * Ignores the static location and service name, and uses the ones supplied.
     */
    public BluePrint_Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
        logger.warning("Creating BluePrint_Service!!!");
        System.out.println("Creating BluePrint_Service!!!");
    }

    public BluePrint_Service() {
        super(BLUEPRINT_WSDL_LOCATION, new QName("artifact.wsclient.vuelink.melsanor.com", "BluePrintService"));
    }
    

    /**
     *
     * @return
     *     returns BluePrint
     */
    @WebEndpoint(name = "BluePrint")
    public BluePrint getBluePrint() {
        // The namespace and port name must match those in the WSDL, or getPort cannot find the
        // port. The port's local name differs from the BluePrint endpoint name used in the
        // annotation.
        return super.getPort(new QName("artifact.wsclient.vuelink.melsanor.com", "BasicHttpBinding_BluePrint"), BluePrint.class);
    }

    /**
     * 
     * @param features
     *            A list of {@link javax.xml.ws.WebServiceFeature} to configure
     *            on the proxy. Supported features not in the
     *            <code>features</code> parameter will have their default
     *            values.
     * @return returns BluePrint
     */
    @WebEndpoint(name = "BluePrint")
    public BluePrint getBluePrint(WebServiceFeature... features) {
        // Features that are not supplied keep their default values on the returned proxy.
        return super.getPort(new QName("artifact.wsclient.vuelink.melsanor.com", "BasicHttpBinding_BluePrint"), BluePrint.class, features);
    }

}
