/*
 * Keeps adding 1 KB byte arrays to a list it holds until the heap is exhausted.
 */
package com.dornemex.qing.monitor.broker;

import java.util.ArrayList;
import java.util.List;

public class OutOfMemoryTest {

	public static void main(String[] args) {
	        List dataList = new ArrayList();
	        while (true) { dataList.add(new byte[1024]); }
	
	    }

}
