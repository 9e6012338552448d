package valrevio.fileexplorer.zeroservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ErrorCode;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.support.contentdirectory.callback.Browse;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.BrowseResult;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.SortCriterion;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.dlna.DLNAAttribute;
import org.fourthline.cling.support.model.dlna.DLNAProfiles;
import org.fourthline.cling.support.model.dlna.DLNAProtocolInfo;
import org.fourthline.cling.support.model.item.Item;

import valrevio.fileexplorer.thread.ZeroThread;

public class DLNAImp extends UniversalElement {
	final static String TAGS = "DLNAImp";
	final static String DLNA_UPDATE_BROADCAST_ACTION = "valrevio.fileexplorer.gui.broadcast.dlna.update";
	/**
	 * Becomes true only once onServiceConnected runs, and false again on disconnect or Unbind;
	 * BindTo and Unbind check it.
	 */
	private boolean OnFire = false;
	
	private Context mContext = null;
	private AndroidUpnpService mUpnpService;
	private RegistryListener mRegistryListener = new RegistryListener();
	private ServiceConnection mServiceConnection = new ServiceConnection() {

        // Devices already in the registry are replayed before the listener is added, so none found
        // before binding is missed; deviceAdded skips any already listed. Each one is cast to
        // RemoteDevice to read its descriptor URL.
        public void onServiceConnected(ComponentName className, IBinder service) {
            OnFire = true;
            mUpnpService = (AndroidUpnpService) service;

            // Add all devices to the list we already know about
            for (Device device : mUpnpService.getRegistry().getDevices()) {
                mRegistryListener.deviceAdded(device,((RemoteDevice)device).getIdentity().getDescriptorURL());
             }

            // Get ready for future device advertisements
            mUpnpService.getRegistry().addListener(
            		mRegistryListener);

            // Search asynchronously for all devices
            mUpnpService.getControlPoint().search();
		}

        public void onServiceDisconnected(ComponentName className) {
            mUpnpService = null;
            mRegistryListener.releaseList();
            OnFire = false;
        }
    };
    
	@Override
	public AccountType getAccountType() {
		return AccountType.ACCOUNT_DLNA;
	}
	
	public DLNAImp() {
		szAccountType = "dlna://";
	}

	/**
	 * Binding is asynchronous: mUpnpService stays null until onServiceConnected runs, and
	 * GetNumber hands it to the browse, so browsing has to wait for the connection.
	 */
	public void BindTo(Context context){
        if(!OnFire){
        	context.bindService(
                new Intent(context, UpnpService.class),
                mServiceConnection,
                Context.BIND_AUTO_CREATE
            	);
    		Log.i(TAGS,"DLNA bind to Service");
        }
        mContext = context;
	}

	/**
	 * The listener is removed first so no device event refills the lists after they are cleared.
	 */
	public void Unbind(Context context){
		if(mUpnpService != null){
			mUpnpService.getRegistry().removeListener(mRegistryListener);
		}
		if (OnFire){
			context.unbindService(mServiceConnection);
			mRegistryListener.releaseList();
			OnFire = false;
			Log.i(TAGS,"DLNA unbind to Service");
		}
	}
	
	/**
	 * Returns the number of entries at the current location, or -1 when the folder can't be
	 * browsed or the wait is cut off.
	 */
	public int GetNumber(ZeroThread.OperationBreaker breaker){
		int nCount = 0 ;
		if(path != null && path.length() >= 1 && !path.equals("dlna://")){
			String[] ret = path.split("/",4);
			nCount = mRegistryListener.GetNumberContent(ret[3], mUpnpService, breaker);
		}else{
			nCount = mRegistryListener.GetNumberMediaServer();
		}
		return nCount;
	}

	public DeviceDisplay GetMedia(int id){
		// Indexes whichever list the last GetNumber filled: servers at the root, folder contents
		// elsewhere; a position past the end gives null.
		return (path.equals("dlna://"))?  mRegistryListener.GetMediaServer(id) : mRegistryListener.GetMediaContent(id);
	}
	
    protected void searchNetwork() {
        if (mUpnpService == null)
            return;
        // Known remote devices are dropped from the registry before the new search.
        mUpnpService.getRegistry().removeAllRemoteDevices();
            // Search asynchronously for all devices, they will respond soon
        mUpnpService.getControlPoint().search();
    }
	
    /**
     * Wraps a device for listing; equality and hash come from the device alone, so a fresh wrapper
     * for the same device matches a listed one in contains and remove.
     */
    protected class DeviceDisplay {

        Device device;
        URL	descriptURL;

        public DeviceDisplay(Device device) {
            this.device = device;
        }

        public Device getDevice() {
            return device;
        }

        public void setdescriptURL(URL in){this.descriptURL = in;}
        public URL getdescriptURL(){ return this.descriptURL; }
        
        public ElementType getType(){
        	return ElementType.TYPE_DLNA_DMS;
        }
        
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DeviceDisplay that = (DeviceDisplay) o;
            return device.equals(that.device);
        }

        @Override
        public int hashCode() {
            return device.hashCode();
        }

        /**
         * This string is also what the first path segment must equal in GetNumberContent,
         * including the trailing star while the device is still loading.
         */
        @Override
        public String toString() {
            String name = device.getDetails() != null && device.getDetails().getFriendlyName() != null
                    ? device.getDetails().getFriendlyName()
                    : device.getDisplayString();
            // Display a little star while the device is being loaded
            return device.isFullyHydrated() ? name : name + " *";
        }
    }

    protected class RegistryListener extends DefaultRegistryListener {
    	
    	/**
    	 * mDeviceDisplayList holds the servers; mItemDisplayList holds the children from the
    	 * latest browse, folders before files, and is the list GetMediaContent indexes.
    	 */
    	private ArrayList<DeviceDisplay>	mDeviceDisplayList = new ArrayList<DeviceDisplay>();
    	private ArrayList<ItemDisplay>   	mItemDisplayList = new ArrayList<ItemDisplay>();
    	/**
    	 * Written by the browse callback and read by the polling loop in GetNumberContent.
    	 */
    	private int 	ItemSize = 0;
    	private boolean ActionDone = false;
    	
    	public StringBuffer[] Travel = new StringBuffer[2];
    	
    	RegistryListener(){
    		Travel[0] = new StringBuffer("");
    		Travel[1] = new StringBuffer("");
    	}

    	public void releaseList(){
    		mDeviceDisplayList.clear();
    		mItemDisplayList.clear();
    	}
    	
        /**
         * A device seen at discovery start is kept only if its ContentDirectory service already
         * has actions; a failed discovery removes it again.
         */
        @Override
        public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
        	deviceAdded(device,device.getIdentity().getDescriptorURL());
        }

        @Override
        public void remoteDeviceDiscoveryFailed(final Registry registry, final RemoteDevice device, final Exception ex) {
        	deviceRemoved(device);
        }

        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
        	deviceAdded(device,device.getIdentity().getDescriptorURL());            
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
           	deviceRemoved(device);
        }


        /**
         * Uses mContext, which BindTo sets.
         */
        public void ContentUpdate() {
	       	Intent intent = new Intent();
    		intent.setAction(DLNA_UPDATE_BROADCAST_ACTION);
    		mContext.sendBroadcast(intent);
        }
        
        /**
         * Only MediaServer devices whose ContentDirectory service has actions are listed; a device
         * already in the list is skipped, so no second broadcast is sent for it.
         */
        public void deviceAdded(final Device device,final URL descriptURL) {
        	if (device.getType().getType().equals("MediaServer")) {
				Log.i(TAGS,"Got! "+ device.toString());
        		Service service = device.findService(new UDAServiceType("ContentDirectory"));        		
        		if(service != null && service.hasActions()){
        			final DeviceDisplay dd = new DeviceDisplay(device);        			
        			dd.setdescriptURL(descriptURL);
                    if(!mDeviceDisplayList.contains(dd)){
                    	mDeviceDisplayList.add(dd);
                    	ContentUpdate();
                    }
                }
        	}
        }

        public void deviceRemoved(final Device device) {
        	if (device.getType().getType().equals("MediaServer")) {
				Log.i(TAGS,"Remove:"+ device.toString());
                final DeviceDisplay dd = new DeviceDisplay(device);        			
                if(mDeviceDisplayList.contains(dd)){
                	mDeviceDisplayList.remove(dd);
					ContentUpdate();
                }
			}
        }
        
        public DeviceDisplay GetMediaServer(int position){
        	return (position < mDeviceDisplayList.size())?mDeviceDisplayList.get(position):null;
        }

   		public DeviceDisplay GetMediaContent(int position){
        	return (position < mItemDisplayList.size())?mItemDisplayList.get(position):null;
        }

		public int GetNumberMediaServer(){
			return mDeviceDisplayList.size();
		}
        
        /**
         * Browses the direct children of the folder named by path (server display string, then
         * folder titles) and blocks until they arrive; returns their count, or -1 when the server
         * isn't listed, the folder isn't known here, or the wait ends by timeout or breaker.
         */
        @SuppressWarnings("unchecked")
		public int GetNumberContent(String path,AndroidUpnpService upnpservice,ZeroThread.OperationBreaker breaker){
        	
        	// The previous path is saved so it can be put back if the new one is rejected.
        	String szLast = Travel[0].toString();
        	Travel[0].delete(0, Travel[0].length());
        	Travel[0].append(path);

        	// For Server/Music, ret is [Server, Music]; a bare Server gives one element and
        	// selects the root.
        	String[] ret = path.split("/",2);
        	DeviceDisplay dd = null;
        	String objectID = null;
        	
			for(int i =0;i < mDeviceDisplayList.size();i++){
				if(ret[0].equals(mDeviceDisplayList.get(i).toString())){
					dd = mDeviceDisplayList.get(i);
					break;
				}
			}

			if (dd != null){
				
				// A child's id is found by matching the last path segment against the names from
				// the previous browse, so it depends on that list still holding the parent's
				// contents. The last path again, or a folder above it, keeps the ids of its own
				// segments instead.
				boolean bKnown = (szLast + "/").startsWith(path + "/");
				// With a last path of Server/Music/Rock, the path Server/Music gives
				// Server/Music/Rock/ starting with Server/Music/, so bKnown is true and the name
				// search is skipped; the added slash keeps Server/Mus from matching Server/Music.
				if(ret.length != 1){
					String[] last = path.split("/");
					for (int j=0; j < mItemDisplayList.size() && !bKnown; j++){
						if(last[last.length - 1].equals(mItemDisplayList.get(j).mName)){
							objectID = mItemDisplayList.get(j).mID;
							break;
						}
					}
				}else{
					// Object id 0 is the ContentDirectory root.
					objectID = new String("0");
				}
				
				// No matching child: the same folder or one above it keeps one object id a path
				// segment; any other path is no folder known here.
				if(objectID == null){
					// For a Travel[1] of "0/12/34" and a path one segment up this picks "12" and
					// trims the buffer to "0/12"; for the same path it picks "34".
					String[] last = Travel[1].toString().split("/");
					int nKeep = path.split("/").length;
					if(!bKnown){
						Travel[0].setLength(0);
						Travel[0].append(szLast);
						return -1;
					}
					objectID = last[nKeep - 1];
					for(int k = last.length - 1; k >= nKeep; k--)
						Travel[1].setLength(Travel[1].length() - last[k].length() - 1);
				}else{
					// A browse of the root restarts the id chain; a child found by name is
					// appended, so Travel[1] gains one segment as the path does.
					if (objectID.equals("0")){
						Travel[1].setLength(0);
						Travel[1].append("0");
					}else{
						Travel[1].append("/"+ objectID);
					}
				}

				Log.i(TAGS,"Travel path:"+Travel[0].toString());
				Log.i(TAGS,"Travel objectid:"+Travel[1].toString());

				// The previous children are dropped only now, so the name lookup above still sees
				// them.
				mItemDisplayList.clear();
				Service service = dd.getDevice().findService(new UDAServiceType("ContentDirectory"));
				ItemSize = 0;
				
	            // Requests direct children of objectID with filter "*", starting at index 0 with a
	            // requested count of 0, which ContentDirectory treats as all matches, sorted
	            // ascending by dc:title.
	            Browse callback = new Browse(service,objectID,BrowseFlag.DIRECT_CHILDREN,"*",0,0L,new SortCriterion(true, "dc:title")) {
	            	
					@Override
					public void received(ActionInvocation actionInvocation, DIDLContent didl) {
						try{
							// Containers go in first as folders, then items as files, with
							// ItemSize their total, so GetMediaContent positions list folders
							// before files.
							ItemSize = didl.getContainers().size();
							for (int i=0; i < didl.getContainers().size(); i ++){
								mItemDisplayList.add(new ItemDisplay(didl.getContainers().get(i).getTitle(),didl.getContainers().get(i).getId(),ElementType.TYPE_FOLDER));
							}
							
							if (didl.getItems().size() != 0){
								ItemSize += didl.getItems().size();
								for (int i=0; i < didl.getItems().size(); i ++){
									ItemDisplay temp = new ItemDisplay(didl.getItems().get(i).getTitle(),didl.getItems().get(i).getId(),ElementType.TYPE_FILE);
									// Each optional resource field is copied only when present;
									// otherwise the ItemDisplay default remains.
									if (didl.getItems().get(i).getFirstResource().getValue() != null)
										temp.setURL(didl.getItems().get(i).getFirstResource().getValue());
									if (didl.getItems().get(i).getFirstResource().getSize() != null)
										temp.setSize(didl.getItems().get(i).getFirstResource().getSize());
									if (didl.getItems().get(i).getFirstResource().getDuration() != null)
										temp.setDuration(didl.getItems().get(i).getFirstResource().getDuration());
									if (didl.getItems().get(i).getCreator() != null)
										temp.setCreator(didl.getItems().get(i).getCreator());
									if (didl.getItems().get(i).getFirstResource().getBitrate() != null)
										temp.setBitrate(didl.getItems().get(i).getFirstResource().getBitrate().toString());
									if (didl.getItems().get(i).getFirstResource().getBitsPerSample() != null)
										temp.setbitPerSample(didl.getItems().get(i).getFirstResource().getBitsPerSample().toString());
									if (didl.getItems().get(i).getFirstResource().getNrAudioChannels() != null)
										temp.setAudioChannels(didl.getItems().get(i).getFirstResource().getNrAudioChannels().toString());
									if (didl.getItems().get(i).getFirstResource().getResolution() != null)
										temp.setResolution(didl.getItems().get(i).getFirstResource().getResolution());
									if (didl.getItems().get(i).getFirstResource().getColorDepth() != null)
										temp.setColorDepth(didl.getItems().get(i).getFirstResource().getColorDepth().toString());
									
									// A resource whose DLNA profile is JPEG_TN becomes the icon;
									// the profile is an enum constant, so == compares it, and when
									// several match the last one wins.
									for(Res iRes : didl.getItems().get(i).getResources()){
										DLNAProtocolInfo dpi = new DLNAProtocolInfo( iRes.getProtocolInfo() );
										if ((dpi.getAttribute(DLNAAttribute.Type.DLNA_ORG_PN) != null) && (dpi.getAttribute(DLNAAttribute.Type.DLNA_ORG_PN).getValue() == DLNAProfiles.JPEG_TN)){
											temp.setIcon(iRes.getValue());
										}
									}

				                	// albumArtURI is used only when no thumbnail resource has set
				                	// the icon.
				                	for (DIDLObject.Property<Object> iProperty : didl.getItems().get(i).getPropertiesByNamespace(DIDLObject.Property.UPNP.NAMESPACE.class)){
				                		if (("albumArtURI".equals(iProperty.getDescriptorName())) && (temp.getIcon().isEmpty()))
				                			temp.setIcon(iProperty.toString());
				                	}
									mItemDisplayList.add(temp);
								}
							}
							// Set only here; if the catch below runs, failure does nothing, so the
							// poll in GetNumberContent runs until its timeout.
							ActionDone = true;
						} catch (Exception ex) {
							actionInvocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED,"Can't create tree child nodes: ", ex));
							failure(actionInvocation, null);
						}
					}
					
					@Override
					public void updateStatus(Status status) {
					}

					@Override
					public void failure(ActionInvocation invocation,UpnpResponse operation, String defaultMsg) {						
					}

					// Handles the raw result here so it is parsed with DLNADIDLParser; an empty
					// result still calls received with empty content, which sets ActionDone with
					// an ItemSize of 0.
					@Override
					public void success(ActionInvocation invocation) {
			            Log.d(DLNAImp.TAGS, "Successful browse action, reading output argument values");
			            BrowseResult result = new BrowseResult(
			                invocation.getOutput("Result").getValue().toString(),
			                (UnsignedIntegerFourBytes)invocation.getOutput("NumberReturned").getValue(),
			                (UnsignedIntegerFourBytes)invocation.getOutput("TotalMatches").getValue(),
			                (UnsignedIntegerFourBytes)invocation.getOutput("UpdateID").getValue()
			            );

			            boolean proceed = receivedRaw(invocation, result);

			            // Skip the DIDL content handling if the raw data handler fixed everything
			            if (proceed &&
			                result.getCountLong() > 0 &&
			                result.getResult().length() > 0) {
			                try {
			                    String res = result.getResult();
			                    DLNADIDLParser didlParser = new DLNADIDLParser();
			                    DIDLContent didl = didlParser.parse(res);
			                    received(invocation, didl);
			                    updateStatus(Status.OK);
			                } catch (Exception ex) {
			                    invocation.setFailure(
			                        new ActionException(
			                            ErrorCode.ACTION_FAILED,
			                            "Can't parse DIDL XML response: " + ex, ex
			                        )
			                    );
			                    failure(invocation, null);
			                }

			            } else {
			                received(invocation, new DIDLContent());
			                updateStatus(Status.NO_CONTENT);
			            }
					}
				};
				
		    	// Twenty rounds of 500 ms make about ten seconds.
		    	int playtimes = 20;
				ActionDone = false;
				upnpservice.getControlPoint().execute(callback);
				// Poll for the browse result, giving up after 20 rounds of 500 ms
				do{
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					playtimes --; 
					
					// A timeout sets the same breaker flag that a caller sets to cancel, so both
					// leave the loop the same way.
					if(playtimes == 0)
						breaker.mInterrupt = true;
					
				}while(!ActionDone && !breaker.mInterrupt);
				
				Log.i(TAGS,"ActionDone");
				
				// The flag is cleared before returning so the next call starts uninterrupted; a
				// cancelled browse and a timeout both give -1.
				if (breaker.mInterrupt) {
					breaker.mInterrupt = false;
					return -1;
				} else
					return ItemSize;
			}else{
				return -1;
			}
		}
    }

    /**
     * Orders devices by their display string, the star included.
     */
    static final Comparator<DeviceDisplay> DISPLAY_COMPARATOR = new Comparator<DeviceDisplay>() {
        @Override
        public int compare(DeviceDisplay first, DeviceDisplay second) {
            return first.toString().compareTo(second.toString());
        }
    };
    
    /**
     * A browse result entry; it passes no device to DeviceDisplay, so its name comes from mName
     * and its kind from mType instead.
     */
    protected class ItemDisplay extends DeviceDisplay{
    	public String mName;
    	/**
    	 * The ContentDirectory object id that GetNumberContent finds by name to browse into this
    	 * folder.
    	 */
    	public String mID;
    	/**
    	 * Holds the first resource's URL, not a browse path.
    	 */
    	public String mPath = "";
    	public long mSize = 0;
    	public String	mDuration = "";
    	public String	mCreator = "";
    	public String	mBitrate = "";
    	public String	mbitPerSample = "";
    	public String	mAudioChannels = "";
    	public String	mResolution = "";
    	public String	mColorDepth = "";
    	public String	mIcon = "";
    	public ElementType	mType;

        public ItemDisplay (String name,String id,ElementType type){
        	super(null);
        	mName = name;
            mID = id;
            mType = type;
        }

        public void setURL(String url){ mPath = url; }
        public String getURL(){ return mPath; }

        public void setSize(long size){ mSize = size; }
        public long getSize(){ return mSize; }

        public void setDuration(String in){ mDuration = in;}
        public String getDuration() { return mDuration; }
        
        public void setCreator(String in){ mCreator = in; }
        public String getCreator(){ return mCreator; }

        public void setBitrate(String in){ mBitrate = in; }
        public String getBitrate(){ return mBitrate; }

        public void setbitPerSample(String in){ mbitPerSample = in; }
        public String getbitPerSample(){ return mbitPerSample; }

        public void setAudioChannels(String in){ mAudioChannels = in; }
        public String getAudioChannels(){ return mAudioChannels; }

        public void setResolution(String in){ mResolution = in; }
        public String getResolution(){ return mResolution; }

        public void setColorDepth(String in){ mColorDepth = in; }
        public String getColorDepth(){ return mColorDepth; }

        public void setIcon(String in){ mIcon = in;	}
        public String getIcon(){ return mIcon; }
        
        @Override
        public ElementType getType(){ return mType; } 
        
        @Override
        public String toString() {
            return mName;
        }
    }
}
