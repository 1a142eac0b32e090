/*
 * Base Paho MQTT callback: ignores lost connections and logs each delivered message's topics at
 * debug, leaving messageArrived to subclasses.
 */
package v3.api.venus.route;

import mecury.log.Log;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;

public abstract class MosCallback implements MqttCallback{

	@Override
	public void connectionLost(Throwable t) {
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		for(String topic:token.getTopics()){
			Log.debug("API.Proxy", "-------------> "+topic);
		}
	}
}
