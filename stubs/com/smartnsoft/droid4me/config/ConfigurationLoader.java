// Stand-in for droid4me's ConfigurationLoader (the library is not served): loads a properties asset into a new object.
package com.smartnsoft.droid4me.config;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Properties;

import android.content.Context;

public final class ConfigurationLoader
{

  public static final class ConfigurationFactory
  {

    public enum ConfigurationLocation
    {
      Assets
    }

    public enum ConfigurationFormat
    {
      Properties
    }

    private static Context context;

    private ConfigurationFactory()
    {
    }

    /**
     * Must be called once before {@link #load(ConfigurationLocation, ConfigurationFormat, String, Class)}.
     */
    public static void initialize(Context context)
    {
      ConfigurationFactory.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Reads the file and creates a {@code configurationClass} instance through its no-argument constructor. Each
     * property sets the public non-static field of the same name, or else the public {@code setName(value)} method;
     * values are converted to String, the primitive types and their wrappers, and enums. Properties matching neither
     * are ignored.
     *
     * @throws IllegalStateException when the file cannot be read or the object cannot be filled
     */
    public static <T> T load(ConfigurationLocation location, ConfigurationFormat format, String fileName, Class<T> configurationClass)
    {
      if (context == null)
      {
        throw new IllegalStateException("ConfigurationLoader.ConfigurationFactory.initialize() has not been called");
      }
      final Properties properties = new Properties();
      try (InputStream inputStream = context.getAssets().open(fileName))
      {
        properties.load(inputStream);
      }
      catch (IOException exception)
      {
        throw new IllegalStateException("Cannot read the configuration asset '" + fileName + "'", exception);
      }
      try
      {
        final Constructor<T> constructor = configurationClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        final T configuration = constructor.newInstance();
        for (String name : properties.stringPropertyNames())
        {
          setProperty(configuration, name, properties.getProperty(name).trim());
        }
        return configuration;
      }
      catch (ReflectiveOperationException | IllegalArgumentException exception)
      {
        throw new IllegalStateException("Cannot fill a '" + configurationClass.getName() + "' from the configuration asset '" + fileName + "'", exception);
      }
    }

    private static void setProperty(Object configuration, String name, String value)
        throws ReflectiveOperationException
    {
      for (Field field : configuration.getClass().getFields())
      {
        if (field.getName().equals(name) && Modifier.isStatic(field.getModifiers()) == false && Modifier.isFinal(field.getModifiers()) == false)
        {
          field.set(configuration, convert(value, field.getType()));
          return;
        }
      }
      final String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
      for (Method method : configuration.getClass().getMethods())
      {
        if (method.getName().equals(setterName) && method.getParameterTypes().length == 1)
        {
          method.invoke(configuration, convert(value, method.getParameterTypes()[0]));
          return;
        }
      }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object convert(String value, Class<?> type)
    {
      if (type == String.class)
      {
        return value;
      }
      if (type == int.class || type == Integer.class)
      {
        return Integer.valueOf(value);
      }
      if (type == long.class || type == Long.class)
      {
        return Long.valueOf(value);
      }
      if (type == boolean.class || type == Boolean.class)
      {
        return Boolean.valueOf(value);
      }
      if (type == float.class || type == Float.class)
      {
        return Float.valueOf(value);
      }
      if (type == double.class || type == Double.class)
      {
        return Double.valueOf(value);
      }
      if (type == short.class || type == Short.class)
      {
        return Short.valueOf(value);
      }
      if (type == char.class || type == Character.class)
      {
        return value.charAt(0);
      }
      if (type.isEnum())
      {
        return Enum.valueOf((Class<? extends Enum>) type, value);
      }
      throw new IllegalArgumentException("Cannot convert '" + value + "' into a " + type.getName());
    }

  }

  private ConfigurationLoader()
  {
  }

}
