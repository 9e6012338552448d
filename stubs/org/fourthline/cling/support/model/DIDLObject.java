// Stands in for the Cling UPnP library's DIDLObject.
package org.fourthline.cling.support.model;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * A container or item of a DIDL-Lite document: ids, title, creator, upnp:class, resources and
 * other properties.
 */
public abstract class DIDLObject {

	protected String id;
	protected String parentID;
	protected String title;
	protected String creator;
	protected String clazz;
	protected final List<Res> resources = new ArrayList<Res>();
	protected final List<Property<?>> properties = new ArrayList<Property<?>>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentID() {
		return parentID;
	}

	public void setParentID(String parentID) {
		this.parentID = parentID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	/**
	 * The upnp:class, such as "object.item.imageItem.photo".
	 */
	public String getClazz() {
		return clazz;
	}

	public void setClazz(String clazz) {
		this.clazz = clazz;
	}

	public List<Res> getResources() {
		return resources;
	}

	public void addResource(Res resource) {
		resources.add(resource);
	}

	public Res getFirstResource() {
		return resources.isEmpty() ? null : resources.get(0);
	}

	public List<Property<?>> getProperties() {
		return properties;
	}

	public void addProperty(Property<?> property) {
		properties.add(property);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public <V> Property<V>[] getPropertiesByNamespace(Class<? extends Property.NAMESPACE> namespace) {
		List<Property<V>> list = new ArrayList<Property<V>>();
		for (Property<?> property : properties)
			if (namespace.isInstance(property))
				list.add((Property<V>) property);
		return list.toArray(new Property[list.size()]);
	}

	/**
	 * A named metadata value; its class tells its namespace.
	 */
	public abstract static class Property<V> {

		public interface NAMESPACE {
		}

		private final V value;
		private final String descriptorName;

		protected Property(V value, String descriptorName) {
			this.value = value;
			this.descriptorName = descriptorName;
		}

		public V getValue() {
			return value;
		}

		public String getDescriptorName() {
			return descriptorName;
		}

		@Override
		public String toString() {
			return String.valueOf(value);
		}

		public static class UPNP {

			public interface NAMESPACE extends Property.NAMESPACE {
			}

			public static class ALBUM_ART_URI extends Property<URI> implements UPNP.NAMESPACE {
				public ALBUM_ART_URI(URI value) {
					super(value, "albumArtURI");
				}
			}
		}
	}
}
