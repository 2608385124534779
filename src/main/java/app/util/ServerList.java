/*
 * Keeps the shared per-service lists of server hosts and hands them out in rotation.
 * loadServiceList reads groups from a stream, each an int type, an int count and that many UTF
 * strings. It fills the list matching types 1 to 4 and copies the same bytes into the RMS record
 * "bookServiceList". initDefaults fills the lists with built-in hosts instead. The lists stay null
 * until one of these two runs, and the next*Host methods need that first.
 */
package app.util;

import app.store.RmsStore;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * 服务列表
 */
public final class ServerList {
	
	private static ServerList instance;
	private String[] entranceHosts;
	private String[] bookHosts;
	private String[] altBookHosts;
	private String[] ydHosts;
	
	/**
	 * Rotation positions start at 0, so the first next call on a list with at least two hosts
	 * returns its second entry.
	 */
	private int entranceIndex = 0;
	private int bookIndex = 0;
	private int ydIndex = 0;
	
	public static ServerList getInstance(){
		if(instance == null){
			instance = new ServerList();
		}
		return instance;
	}
	
	public final void loadServiceList(DataInputStream dis){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try{
			int type = 0, length = 0;
			int groupNum = dis.readInt();
			dos.writeInt(groupNum);
			for(int i = 0; i < groupNum; i++){
				type = dis.readInt();
				// Type and count are copied to dos before the strings, so the stored record keeps
				// the same layout as the input.
				dos.writeInt(type);
				length = dis.readInt();
				dos.writeInt(length);
				if(1 == type){// 入口链接
					entranceHosts = readHosts(dis, dos, length);
				}else if(2 == type){// 电子书链接
					bookHosts = readHosts(dis, dos, length);
				}else if(3 == type){// 电子书链接(备用)
					altBookHosts = readHosts(dis, dos, length);
				}else if(4 == type){// 易读链接
					ydHosts = readHosts(dis, dos, length);
				}
			}
			// 把ServiceList写进rms
			RmsStore store = new RmsStore("bookServiceList");
			// The record is written only after every group has been read; an IOException skips the
			// write, though lists already read stay assigned.
			store.write(baos.toByteArray());
			store.close();
		}catch (IOException e) {
			System.out.println("==ServiceListException==" + e.getMessage());
			e.printStackTrace();
		}finally{
			// The caller's stream is closed here whether or not parsing succeeded.
			try{
				if(dis != null){
					dis.close();
				}
				dos.close();
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static String[] readHosts(DataInputStream dis, DataOutputStream dos, int length) throws IOException{
		// A negative count is rejected; a count of zero gives an empty array.
		if(length < 0){
			throw new IOException("invalid length: " + length);
		}
		Vector values = new Vector();
		for(int j = 0; j < length; j++){
			String value = dis.readUTF();
			dos.writeUTF(value);
			values.addElement(value);
		}
		String[] hosts = new String[values.size()];
		values.copyInto(hosts);
		return hosts;
	}
	
	/**
	 * 初始化默认值
	 */
	public final void initDefaults(){
		System.out.println("===初始化====");
		entranceHosts = new String[]{"203.0.113.1:8080", "203.0.113.2:8080"};
		bookHosts = new String[]{"reader.example", "203.0.113.5", "203.0.113.6", "203.0.113.7"};
		altBookHosts = new String[]{"reader.example", "203.0.113.5", "203.0.113.6", "203.0.113.7"};
		ydHosts = new String[]{"203.0.113.3:8081","203.0.113.4:8081"};
	}
	
	public final String[] getEntranceHosts() {
		return entranceHosts;
	}

	public final String[] getBookHosts() {
		return bookHosts;
	}

	public final String[] getYdHosts() {
		return ydHosts;
	}

	public final String nextEntranceHost(){
		// Advance and wrap: with two hosts, successive calls return entries 1, 0, 1.
		if(entranceIndex < entranceHosts.length - 1){
			entranceIndex++;
		}else{
			entranceIndex = 0;
		}
		return entranceHosts[entranceIndex];
	}
	
	public final String nextYdHost(){
		if(ydIndex < ydHosts.length - 1){
			ydIndex++;
		}else{
			ydIndex = 0;
		}
		return ydHosts[ydIndex];
	}
	
	public final String nextBookHost(){
		if(bookIndex < bookHosts.length - 1){
			bookIndex++;
		}else{
			bookIndex = 0;
		}
		return bookHosts[bookIndex];
	}
}
