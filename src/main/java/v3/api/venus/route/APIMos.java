package v3.api.venus.route;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;

import mecury.io.LocalProperties;
import mecury.log.Log;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Registers the backends' APIs: each message on topic_header + "REG/api" is a JSON object such as
 * {"user": ["GET:/user:v1"]}, whose topics go into the map that HttpReqHandler looks requests up
 * in. The map lives as long as the bus, so APIs registered after the start are found too.
 */
public class APIMos implements APIBus {
	public String broker = LocalProperties.get("mos.broker");
	public String id = LocalProperties.get("mos.id");
	public String pass = LocalProperties.get("mos.pass");
	public MqttClient client;
	
	protected HashMap<String, APIStatus> uris = new HashMap<String, APIStatus>();

	@Override
	public void hello() throws Exception {
		client = new MqttClient(broker, MqttClient.generateClientId(), new MemoryPersistence());
		client.setCallback(new MosCallback() {
			
			@Override
			public void messageArrived(String topic, MqttMessage msg) throws Exception {
				// A bad registration is dropped here: a throw out of this method would cut the
				// connection.
				try{
					setAPIs(new ObjectMapper().readValue(msg.getPayload(), new TypeReference<HashMap<String, List<String>>>(){}));
				}catch(Exception e){
					Log.err("API.Proxy", "registration err "+msg, e);
				}
			}
		});
		
		MqttConnectOptions option = new MqttConnectOptions();
		option.setKeepAliveInterval(30);
		option.setCleanSession(false);
		option.setUserName(id);
		option.setPassword(pass.toCharArray());
		option.setAutomaticReconnect(true);
		
		client.connect(option);
		
		addListen(new String[]{"REG/api"});
	}

	/**
	 * Each key names a backend service, and its list holds topics in the form METHOD:uri:version.
	 */
	@Override
	public void setAPIs(HashMap<String, List<String>> apis) {
		for (List<String> topics : apis.values()) {
			for (String topic : topics) {
				uris.put(topic, new APIStatus().reg());
			}
		}
	}

	@Override
	public HashMap<String, APIStatus> getUris() {
		return uris;
	}

	@Override
	public void addListen(String[] topic) throws Exception {
		for (int index = 0; index < topic.length; index++) {
			topic[index] = REQMos.topic_header + topic[index];
		}
		client.subscribe(topic);
	}

	@Override
	public void discardListen(String[] topic) throws Exception {
		for (int index = 0; index < topic.length; index++) {
			topic[index] = REQMos.topic_header + topic[index];
		}
		client.unsubscribe(topic);
	}

	@Override
	public void pub(String topic, byte[] msg) throws Exception {
		client.publish(REQMos.topic_header + topic, new MqttMessage(msg));
	}

	@Override
	public void bye() {
		try{
			client.disconnect();
			client.close(true);
		}catch(Exception e){e.printStackTrace();}
	}
}
