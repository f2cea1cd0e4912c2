/*
 * Sample service; the Remote annotation lets annotationClass scanning select it.
 */
package com.al.angel.invoke.sample;

import com.al.angel.invoke.ServiceInvokerTest;

import java.util.List;

@ServiceInvokerTest.Remote
public interface Store {

	int sum(int a, int b);

	void save(Item item);

	List<Item> items();
}
