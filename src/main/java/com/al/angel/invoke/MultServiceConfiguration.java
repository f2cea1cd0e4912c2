/*
 * Builds one configuration from several XML files. Each resource is parsed in turn into the
 * inherited default adapter and remote-entry list. The adapter cache is shared across files, so
 * files that name the same adapter class reuse one instance. If any resource cannot be opened, the
 * IOException ends construction.
 */
package com.al.angel.invoke;

import com.al.angel.util.XMLUtils;

import java.io.IOException;
import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

public class MultServiceConfiguration extends ServiceConfiguration {

    private static final Logger logger = LoggerFactory
	    .getLogger(MultServiceConfiguration.class);

    /**
     * Files are parsed in array order; each file's adapter element overwrites the default adapter
     * set by earlier files, so rmi entries without an adapter attribute get their own file's one.
     */
    public MultServiceConfiguration(Resource[] configLocation) throws IOException{
        for(Resource resource : configLocation){
            parse(resource.getInputStream());
        }
    }

    private void parse(InputStream inputStream){
        Document document = XMLUtils.loadDocument(inputStream);
        Element adapter = XMLUtils.findElement(document,"//configuration/adapter");
        // The adapter is set before the rmi loop because each new RMIConfiguration reads it as its
        // fallback.
        this.adapter = getAdapter(adapter != null ? adapter.attributeValue("class") : Constants.DEFAULT_ADAPTER);
        logger.debug("默认远程服务调用的适配器为：[{}]",this.adapter.getClass().getName());
        for(Element rmi : XMLUtils.findElements(document,"//configuration/rmi")){
            // An omitted local attribute counts as false. Entries marked true are skipped, so
            // their methods stay local. Any other value aborts parsing.
            String local = rmi.attributeValue("local","false");
            if(!"true".equals(local) && !"false".equals(local)){
                throw new RuntimeException(String.format("标签：%s 中的local属性值只能为true或false",rmi.asXML()));
            }
            if("false".equals(local)){
                rmiConfigurations.add(new RMIConfiguration(rmi));
            }
        }
    }


}
