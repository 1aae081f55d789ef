/*
 * Holds the main screen tab settings: names, fragments, normal and selected icon names, and
 * normal, selected and navigation colors. It also holds the selected and message indices. Colors
 * start as empty strings and both indices start at 0. The array fields get no default, so their
 * getters return null until the matching setter runs.
 */
package com.ralbevia.main.md_class;

import android.app.Fragment;

public class mainConfig {
	private String[] names ;
	private Fragment[] fragments;
	private String[] nom_maps ;
	private String[] sel_maps ;
	private String nom_color;
	private String sel_color;
	private String nav_color;
	private int sel_index;
	private int msg_index;
	public mainConfig() {
		nom_color = "";
		sel_color = "";
		nav_color = "";
		sel_index = 0;
		msg_index = 0;
	}
	
	
	public void setNames(String[] names) {
		this.names = names;
	}
	public String[] getNames(){
		return this.names;
	}
	
	
	/**
	 * Keeps the caller's array itself, so the same Fragment objects are shared with whoever built
	 * it.
	 */
	public void setFragments(Fragment[] fragments) {
		this.fragments = fragments;
	}

	public Fragment[] getFragments() {
		return fragments;
	}
	
	
	
    public void setNomMaps(String[] maps){
    	this.nom_maps = maps;
    }
    
    public String[] getNomMaps(){
    	return this.nom_maps;
    }
    
    
    public void setSelMaps(String[] maps){
    	this.sel_maps = maps;
    }
    
    public String[] getSelMaps(){
    	return this.sel_maps;
    }
    
    
    public void setNomColor(String color){
    	this.nom_color = color;
    }
    
    public String getNomColor(){
    	return this.nom_color;
    }
    
    public void setSelColor(String color){
    	this.sel_color = color;
    }
    
    public String getSelColor(){
    	return this.sel_color;
    }
    
    
    
    public void setNavColor(String color){
    	this.nav_color = color;
    }
    
    public String getNavColor(){
    	return this.nav_color;
    }
    
    
    public void setSelIndex(int index){
    	this.sel_index = index;
    }
    
    public int getSelIndex(){
    	return this.sel_index;
    }
    
    
    public void setMsgIndex(int index){
    	this.msg_index = index;
    }
    
    public int getMsgIndex(){
    	return this.msg_index;
    }
    
    


	

}
