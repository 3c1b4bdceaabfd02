package com.valtazo.RESTLayer.cache.persistence;

/**
 * An operation queued while offline: what kind of entity, its local id as text, and ADD, MODIFY
 * or DELETE. The ID is the queue row's own id.
 */
public class PendingOperation {
	private long ID;
	public String entity_name;
	public String entity_ID;
	public String operation;

	public long getID() { return ID; }
	public void setID(long id) { ID = id; }
}
