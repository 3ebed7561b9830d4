/*
 * Holds the six settings of a kernel project as strings and converts them to and from a map keyed
 * by the constants below. The map constructor and getData use the same six keys, so a map from
 * getData rebuilds an equal set of fields. Any field may be null.
 */
package fr.ac6.linux.kernel.core;

import java.util.HashMap;
import java.util.Map;

public class KernelProject {

	/**
	 * Map keys read by the map constructor and written by getData.
	 */
	public static final String KERNEL_NAME= "kernel";
	public static final String ARCH= "arch";
	public static final String DEFCONFIG= "defconfig";
	public static final String CROSS_COMPILE= "cross_compile";
	public static final String OUTPUT_IMAGE= "output_image";
	public static final String LOADADDR= "load_addr";
	/**
	 * Same name as the O=_build folder in the default make targets; the leading "_" makes linking
	 * skip it.
	 */
	public static final String BUILD_FOLDER= "_build";
	
	/** project name */
    private String name;
    /** defconfig name  */
    private String defConfig;
    /** kernel architecture */
    private String arch;
    /** kernel cross compiler */
    private String crossCompile;
    /** format of the output image (uImage, zImage...) */ 
    private String imageFormat;
    /** load address of the image */
    private String loadAddr;

    public KernelProject() {
    }
    
    /**
     * A missing key leaves that field null; keys other than the six are ignored.
     */
    public KernelProject(Map<String,String> mapData) {
    	this();
    	setName(mapData.get(KERNEL_NAME));
    	setArch(mapData.get(ARCH));
    	setCrossCompile(mapData.get(CROSS_COMPILE));
    	setDefConfig(mapData.get(DEFCONFIG));
    	setImageFormat(mapData.get(OUTPUT_IMAGE));
    	setLoadAddr(mapData.get(LOADADDR));
    }
    
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDefConfig() {
		return defConfig;
	}

	public void setDefConfig(String defConfig) {
		this.defConfig = defConfig;
	}

	public String getArch() {
		return arch;
	}

	public void setArch(String arch) {
		this.arch = arch;
	}

	public String getCrossCompile() {
		return crossCompile;
	}

	public void setCrossCompile(String crossCompile) {
		this.crossCompile = crossCompile;
	}

	public String getImageFormat() {
		return imageFormat;
	}

	public void setImageFormat(String imageFormat) {
		this.imageFormat = imageFormat;
	}
	
	public String getLoadAddr() {
		return loadAddr;
	}

	public void setLoadAddr(String loadAddr) {
		this.loadAddr = loadAddr;
	}

	/**
	 * Builds a new map on each call, so changing it does not change this object; all six keys are
	 * always present, even with null values.
	 */
	public Map<String,String> getData() {
    	Map<String,String> mapData = new HashMap<>();
    	mapData.put(KernelProject.KERNEL_NAME, getName());
    	mapData.put(KernelProject.ARCH, getArch());
    	mapData.put(KernelProject.CROSS_COMPILE, getCrossCompile());
    	mapData.put(KernelProject.DEFCONFIG, getDefConfig());
    	mapData.put(KernelProject.OUTPUT_IMAGE, getImageFormat());
    	mapData.put(KernelProject.LOADADDR, getLoadAddr());
		return mapData;
    	
    }
}
