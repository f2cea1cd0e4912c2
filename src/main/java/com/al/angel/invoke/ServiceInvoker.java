/*
 * Spring bootstrap bean that scans packages for service interfaces and rewires them into
 * ServiceFactoryBean definitions backed by one ServiceConfiguration. scanPackage and a
 * configuration must be set before afterPropertiesSet runs. Startup first passes the application
 * context to every cached adapter. The inner Scanner then removes each found interface definition
 * and registers a factory bean in its place. With no implementation bean, the factory bean takes
 * the interface's bean name. Otherwise it takes each implementation bean's name, with that
 * instance as its local target.
 */
package com.al.angel.invoke;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.io.Resource;
import org.springframework.core.type.ClassMetadata;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.core.type.filter.TypeFilter;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * <p>远程服务调用启动类(所有的rmi远程服务调用将被放在指定的目录下且必须遵循接口规则)</p>
 */
public class ServiceInvoker implements ApplicationContextAware,InitializingBean{

	private String scanPackage;
	private ServiceConfiguration configuration;
	private Class<? extends Annotation> annotationClass;
	private Class<?> markerInterface;
	private ApplicationContext applicationContext;

	public void setScanPackage(String scanPackage) {
		this.scanPackage = scanPackage;
	}
	
	public void setApplicationContext(ApplicationContext applicationContext) {
	    this.applicationContext = applicationContext;
	}
	/**
	 * 加载远程服务调用的配置文件
	 */
	public void setConfigLocations(Resource[] locations){
		try {
			configuration = new MultServiceConfiguration(locations);
		} catch (IOException e) {
			throw new RuntimeException("加载服务调用配置文件失败",e);
		}
	}

	/**
	 * 加载远程服务调用的配置文件
	 */
	public void setConfigLocation(Resource location){
		try {
			configuration = new ServiceConfiguration(location.getInputStream()); 
		} catch (IOException e) {
			throw new RuntimeException("加载服务调用配置文件失败",e);
		}
	}
	
	public void setAnnotationClass(Class<? extends Annotation> annotationClass) {
		this.annotationClass = annotationClass;
	}
	public void setMarkerInterface(Class<?> markerInterface) {
		this.markerInterface = markerInterface;
	}
	
	public void afterPropertiesSet() {
		Assert.notNull(scanPackage, "请指定服务调用扫描路径");
		Assert.notNull(configuration, "请指定服务调用配置文件");

		//1、初始化适配器集合，对已配置的适配器进行属性注入
		configuration.flushAdapterCache(this.applicationContext);
		
		//2、扫描服务接口，注册服务代理并与适配器进行绑定
        BeanDefinitionRegistry defaultListableBeanFactory =
            (BeanDefinitionRegistry)this.applicationContext
            		         .getAutowireCapableBeanFactory();

        Scanner scanner = new Scanner(defaultListableBeanFactory);
        scanner.setResourceLoader(applicationContext);
        // scanPackage may list several packages separated by commas, semicolons or whitespace; for
        // example, "a.api, b.api" scans two packages.
        scanner.scan(
                StringUtils.tokenizeToStringArray(this.scanPackage,
                    ConfigurableApplicationContext.CONFIG_LOCATION_DELIMITERS));
	}
	
	private final class Scanner extends ClassPathBeanDefinitionScanner{

		public Scanner(BeanDefinitionRegistry beanRegistry) {
			super(beanRegistry);
		}

		@Override
		protected void registerDefaultFilters() {
			// Includes classes carrying the annotation, subtypes of the marker interface, or, when
			// neither is set, every scanned class. isCandidateComponent then narrows the result to
			// interfaces.
			boolean acceptAllInterfaces = true;
			if (annotationClass != null) {
				addIncludeFilter(new AnnotationTypeFilter(annotationClass));
				acceptAllInterfaces = false;
			}
			if (markerInterface != null) {
				addIncludeFilter(new AssignableTypeFilter(markerInterface) {
					@Override
					protected boolean matchClassName(String className) {
						// Returning false stops the marker interface from matching by its own
						// name, so only types extending it are included.
						return false;
					}
				});
				acceptAllInterfaces = false;
			}
			if (acceptAllInterfaces) {
				addIncludeFilter(new TypeFilter() {
					public boolean match(MetadataReader metadataReader,
							MetadataReaderFactory metadataReaderFactory) {
						return true;
					}
				});
			}
 
			// exclude package-info.java
			addExcludeFilter(new TypeFilter() {
				public boolean match(MetadataReader metadataReader,
						MetadataReaderFactory metadataReaderFactory)
						throws IOException {
					ClassMetadata classMetadata = metadataReader
							.getClassMetadata();
					Class<?> clazz = null;
					try {
						clazz = this.getClass().getClassLoader()
								.loadClass(classMetadata.getClassName());
					} catch (ClassNotFoundException e) {
						return false;
					}
					// Types without any public method, such as package-info, are excluded. Types
					// that cannot be loaded are not excluded.
					return clazz.getMethods().length == 0;
				}
			});
		}
		
		@Override
		protected Set<BeanDefinitionHolder> doScan(String... basePackages) {
			Set<BeanDefinitionHolder> beanDefinitions = super
					.doScan(basePackages);
			if (beanDefinitions.isEmpty()) {
				logger.warn("在指定路径：‘" + scanPackage + "’中未发现接口类，请检查配置信息。");
			} else {
				for (BeanDefinitionHolder holder : beanDefinitions) {
					String beanName = holder.getBeanName();
					GenericBeanDefinition definition = (GenericBeanDefinition) holder
							.getBeanDefinition();
					// The type is read while the interface definition still exists, just before it
					// is removed.
					Class<?> interfaceClass = applicationContext.getType(beanName);
					super.getRegistry().removeBeanDefinition(beanName);//删除远程调用的服务接口
					//查询实现类 (实现类在应用中也可以继续使用)
					Map<String, ?> beans = applicationContext.getBeansOfType(interfaceClass);
					if(beans.isEmpty()){//在应用中不存在实现类对象，则只使用RMI远程调用
				    	buildServiceProxy(definition, beanName, definition.getBeanClassName(), null);
					}else{
						for(Entry<String, ?> entry : beans.entrySet()){
							// The implementation's own definition is rewritten, so the proxy takes
							// over the implementation's bean name and wraps the instance found
							// here. The cast requires that definition to be a
							// GenericBeanDefinition.
							buildServiceProxy((GenericBeanDefinition)super.getRegistry().
									getBeanDefinition(entry.getKey()), entry.getKey(),
									definition.getBeanClassName(), entry.getValue());
						}
					}
				}
			}
			return beanDefinitions;
		}

		@Override
		protected boolean isCandidateComponent(
				AnnotatedBeanDefinition beanDefinition) {
			// Only top-level or static nested interfaces become candidates. Classes are dropped
			// even when an include filter accepted them.
			return (beanDefinition.getMetadata().isInterface() && beanDefinition
					.getMetadata().isIndependent());
		}
		
		/**
		 * 实现类对应的远程服务处理对象
		 * @param definition
		 * @param beanName
		 * @param interfaceName
		 * @param instance
		 */
		private void buildServiceProxy(GenericBeanDefinition definition,
				String beanName, String interfaceName, Object instance) {
			// The implementation's own values were applied to its instance already; the factory
			// bean has no setters or constructor for them.
			definition.setPropertyValues(new MutablePropertyValues());
			definition.getConstructorArgumentValues().clear();
			// The interface is given by class name, and Spring converts it to the Class the setter
			// takes.
			definition.getPropertyValues().add("serviceInterface", interfaceName);	
			if(null != instance){//接口是否在应用中存在实现类
				definition.getPropertyValues().add("serviceInstance", instance);	
			}
			definition.getPropertyValues().add("configuration", configuration);		
			// With the bean class swapped, lookups by this bean name return the proxy from
			// getObject instead of the original bean.
			definition.setBeanClass(ServiceFactoryBean.class);
			super.getRegistry().registerBeanDefinition(beanName, definition);
		}
	}
}
