/*
 * Bridges HTTP requests held on Netty channels to an MQTT broker and turns the broker's replies
 * into HTTP responses. hello must run first: it builds the shared sync map and thread pool,
 * connects the client and subscribes to reply topics under the configured header. request stores
 * the channel under a reply topic, publishes on a pool thread and waits on the channel's monitor
 * for up to TIME_OUT. The callback removes that entry, wakes the waiter and writes the translated
 * reply. Whichever side removes the entry answers the client and closes the channel.
 */
package v3.api.venus.route;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mecury.code.Code;
import mecury.io.LocalProperties;
import mecury.log.Log;
import mecury.util.TimeUtil;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import v3.api.venus.HTTPCode;

public class REQMos implements RequestBus {
	/**
	 * Prefixed to every topic published, subscribed or unsubscribed, and cut from arriving topics
	 * by its length, so arriving topics are taken to start with it.
	 */
	public static final String topic_header = LocalProperties.get("mos.topic.header");
	public String broker = LocalProperties.get("mos.broker");
	public String id = LocalProperties.get("mos.id");
	public String pass = LocalProperties.get("mos.pass");
	public MqttClient client;
	
	protected ExecutorService executor;
	/**
	 * Maps a reply topic such as "RES/api/<stamp><otp>" to the waiting channel; Hashtable
	 * synchronizes each call, so only one of the callback and the waiting thread can get a
	 * non-null remove.
	 */
	protected Hashtable<String, ChannelHandlerContext> syncMap;
	/**
	 * Milliseconds a request waits for its reply; 5000 when the property is absent.
	 */
	public static final long TIME_OUT = LocalProperties.getInt("request.timeout", 5000);

	@Override
	public void hello() throws Exception {
		syncMap = new Hashtable<String, ChannelHandlerContext>();
		
		// Each request holds a pool thread for up to TIME_OUT, so a cached pool grows with the
		// number of concurrent requests.
		executor = Executors.newCachedThreadPool();
		
		client = new MqttClient(broker, MqttClient.generateClientId(), new MemoryPersistence());
		client.setCallback(new MosCallback() {
			
			@Override
			public void messageArrived(String topic_o, MqttMessage msg) throws Exception {
				System.out.println("------------>>> "+topic_o);
				// With header "h/", topic "h/RES/api/17" becomes "RES/api/17", the key request
				// stored.
				String topic = topic_o.substring(topic_header.length());
				
				// Null means the waiting thread already timed out and answered, or no request used
				// this topic, so the message is dropped.
				ChannelHandlerContext ctx = syncMap.remove(topic);
				if(ctx!=null){
					// notify needs the monitor the waiter holds; the woken thread then finds its
					// entry gone and sends nothing.
					synchronized (ctx) {
						ctx.notify();
					}
					// The response is built on a pool thread so the MQTT callback returns quickly.
					executor.submit(()->{
						System.out.println("------------>>> "+topic);
						System.out.println("------------>>> "+msg);

						DefaultFullHttpResponse response = null;
						ObjectMapper json = new ObjectMapper();
						try{
							HashMap<String, Object> body = json.readValue(msg.getPayload(), HashMap.class);
							// A missing isErr makes the unboxing throw, which lands in the catch
							// below; after removing isErr and syncId an empty map gives 204 with
							// no body.
							boolean isErr = (boolean) body.remove("isErr");
							String syncId = (String) body.remove("syncId");
							if(!isErr){

								if(body.size()==0){
									response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NO_CONTENT);
									HttpHeaders header = response.headers();
									header.add("Access-Control-Allow-Origin", "*");
									header.add("Access-Control-Allow-Headers", "Content-type,x-requested-with,cache-control,user-agent,API-Key,Access-Token,Grant-Token,Refresh-Token");
									header.add("Access-Control-Allow-Methods", "GET,PUT,DELETE,POST,OPTIONS");
									header.add("Access-Control-Max-Age", "3600");
								}else{
									response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
									HttpHeaders header = response.headers();
									header.add("Access-Control-Allow-Origin", "*");
									header.add("Access-Control-Allow-Headers", "Content-type,x-requested-with,cache-control,user-agent,API-Key,Access-Token,Grant-Token,Refresh-Token");
									header.add("Access-Control-Allow-Methods", "GET,PUT,DELETE,POST,OPTIONS");
									header.add("Access-Control-Max-Age", "3600");
									
									ByteBuf buf = response.content();
									buf.writeBytes(json.writeValueAsBytes(body));
								}
							}else{
								// Error replies carry the HTTP status in "state" plus code, desc
								// and action; only those three are sent back, and other fields are
								// dropped.
								int status = (int)body.remove("state");
								response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(status));
								HttpHeaders header = response.headers();
								header.add("Access-Control-Allow-Origin", "*");
								header.add("Access-Control-Allow-Headers", "Content-type,x-requested-with,cache-control,user-agent,API-Key,Access-Token,Grant-Token,Refresh-Token");
								header.add("Access-Control-Allow-Methods", "GET,PUT,DELETE,POST,OPTIONS");
								header.add("Access-Control-Max-Age", "3600");

								HashMap<String, Object> ebody = new HashMap<String, Object>();
								ebody.put("code", (String)body.remove("code"));
								ebody.put("desc", (String)body.remove("desc"));
								ebody.put("action", (int)body.remove("action"));
								
								ByteBuf buf = response.content();
								buf.writeBytes(json.writeValueAsBytes(ebody));
							}
						}catch(Exception e){
							// Any parse, cast or lookup failure above ends here and becomes an
							// err_svc response.
							Log.err("API.Proxy", "parsing err", e);
							Code err = HTTPCode.err_svc;
							response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(err.status()));
							HttpHeaders header = response.headers();
							header.add("Access-Control-Allow-Origin", "*");
							header.add("Access-Control-Allow-Headers", "Content-type,x-requested-with,cache-control,user-agent,API-Key,Access-Token,Grant-Token,Refresh-Token");
							header.add("Access-Control-Allow-Methods", "GET,PUT,DELETE,POST,OPTIONS");
							header.add("Access-Control-Max-Age", "3600");

							HashMap<String, Object> body = new HashMap<String, Object>();
							body.put("code", err.code());
							body.put("desc", err.desc());
							body.put("action", err.action());
							try{
								ByteBuf buf = response.content();
								buf.writeBytes(json.writeValueAsBytes(body));
							}catch(Exception ee){
								ee.printStackTrace();
							}
						}	
						
						try{
							// sync blocks until the write finishes; the finally closes the channel
							// whether or not the write succeeded.
							ctx.writeAndFlush(response).sync();
						}catch(Exception e){
							e.printStackTrace();
							return;
						}finally{
							 ctx.close();
						}
					});
				}
			}
		});
		
		MqttConnectOptions option = new MqttConnectOptions();
		option.setKeepAliveInterval(30);
		// Asks the broker to keep the session, and with automatic reconnect the subscription below
		// can survive a dropped connection.
		option.setCleanSession(false);
		option.setUserName(id);
		option.setPassword(pass.toCharArray());
		option.setAutomaticReconnect(true);
		
		client.connect(option);
		
		// The wildcard matches every reply topic that request builds, once the header is prefixed.
		addListen(new String[]{"RES/api/#"});
	}

	@Override
	public void addListen(String[] topic) throws Exception {
		// Prefixes in place, so the caller's array holds the full topics afterwards.
		for (int index = 0; index < topic.length; index++) {
			topic[index] = topic_header + topic[index];
		}
		client.subscribe(topic);
	}

	@Override
	public void discardListen(String[] topic) throws Exception {
		for (int index = 0; index < topic.length; index++) {
			topic[index] = topic_header + topic[index];
		}
		client.unsubscribe(topic);
	}

	@Override
	public void pub(String topic, byte[] msg) throws Exception {
		client.publish(topic_header + topic, new MqttMessage(msg));
	}

	@Override
	public void request(String topic, HashMap<String, Object> msg, ChannelHandlerContext ctx) throws Exception {
		// The responder gets syncId in the payload and is expected to reply on "RES/" plus it, the
		// key stored below.
		String syncId = "api/" + TimeUtil.timeStamp() + TimeUtil.getOTP();
		String pubId = "RES/"+syncId;

		// Stored before publishing so a fast reply still finds its channel.
		syncMap.put(pubId, ctx);
		
		System.out.println("------------>>>> 0 "+syncMap);
		msg.put("syncId", syncId);

		MqttMessage message = new MqttMessage(new ObjectMapper().writeValueAsBytes(msg));
		
		executor.submit(()->{
			System.out.println("------------>>>> 1");
			try{
				System.out.println("------------>>>> 2");
				// Publishing inside the monitor means a reply arriving before wait blocks the
				// callback's notify until wait releases the monitor, so the wakeup is not lost.
				synchronized(ctx){
					System.out.println("------------>>>> 3");
					client.publish(topic_header + topic, message);
					System.out.println("------------>>>> 4 "+syncMap);
					ctx.wait(TIME_OUT);
					System.out.println("------------>>>> 5 "+syncMap);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			// A non-null result means no reply claimed the entry in time, or the publish failed and
			// none will come, so this thread answers as busy.
			if(syncMap.remove(pubId)!=null){
				// Keeps err_busy's status, code and action but sets desc from the topic, e.g.
				// "user/get is busy".
				Code code = HTTPCode.err_busy;
				sendErrMsg(ctx, new Code(code.status(), code.code(), topic+" is busy", code.action()));
			}
		});
	}
	
	/**
	 * Sends the code's status with a JSON body of code, desc and action, then closes the channel
	 * even if serializing or writing fails.
	 */
	protected void sendErrMsg(ChannelHandlerContext ctx, Code code){
		DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(code.status()));
		HttpHeaders header = response.headers();
		header.add("Access-Control-Allow-Origin", "*");
		header.add("Access-Control-Allow-Headers", "Content-type,x-requested-with,cache-control,user-agent,API-Key,Access-Token,Grant-Token,Refresh-Token");
		header.add("Access-Control-Allow-Methods", "GET,PUT,DELETE,POST,OPTIONS");
		header.add("Access-Control-Max-Age", "3600");

		ByteBuf buf = response.content();

		HashMap<String, Object> errMsg = new HashMap<String, Object>();
		errMsg.put("code", code.code());
		errMsg.put("desc", code.desc());
		errMsg.put("action", code.action());
		try{
			buf.writeBytes(new ObjectMapper().writeValueAsBytes(errMsg));
			ctx.writeAndFlush(response).sync();
		}catch(Exception ee){
			Log.err("API.Proxy", "HTTP_In_response err", ee);
		}finally{
			 ctx.close();
		}
	}

	@Override
	public void bye() {
		// Each shutdown step has its own try so a failure in one still lets the next run; shutdown
		// lets tasks already submitted finish.
		try{executor.shutdown();}catch(Exception e){e.printStackTrace();}
		try{
			client.disconnect();
			client.close(true);
		}catch(Exception e){e.printStackTrace();}
	}
}
