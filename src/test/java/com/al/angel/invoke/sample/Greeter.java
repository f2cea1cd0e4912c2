/*
 * Sample service; extending Marker lets markerInterface scanning select it.
 */
package com.al.angel.invoke.sample;

import com.al.angel.invoke.ServiceInvokerTest;

public interface Greeter extends ServiceInvokerTest.Marker {

	String hello(String name);

	String bye(String name);
}
