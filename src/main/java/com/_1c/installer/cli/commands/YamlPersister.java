/*
 * Converts objects to YAML text and reads YAML back into typed objects through SnakeYAML. Writing
 * first walks the object by reflection into nested LinkedHashMaps and lists, whose keys are field
 * names in dashed form and whose leaves are toString() values, then dumps that tree.
 * Multi-document reading loads each document as plain maps and lists, lets an optional transformer
 * rewrite it, dumps it again and reloads that text as the requested class. Every Yaml comes fresh
 * from createYaml, whose constructor builds only the requested class, maps dashed keys to
 * camelCase properties and keeps number-, boolean- and timestamp-like scalars as strings. Failures
 * surface as ConversionException with localized text.
 */
package com._1c.installer.cli.commands;

import com._1c.chassis.gears.versions.SemanticVersion;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.google.common.base.CaseFormat;
import com.google.common.primitives.Primitives;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.error.MarkedYAMLException;
import org.yaml.snakeyaml.introspector.Property;
import org.yaml.snakeyaml.introspector.PropertyUtils;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Represent;
import org.yaml.snakeyaml.representer.Representer;
import org.yaml.snakeyaml.resolver.Resolver;

public class YamlPersister {

    private static final Logger LOGGER = LoggerFactory.getLogger(YamlPersister.class);

    /**
     * Tags whose implicit resolvers the custom Resolver in createYaml refuses to register, so a
     * plain scalar such as 42, true or 1.5 is never typed by its look.
     */
    private static final List<String> NON_RESOLVED_TAGS = Arrays.asList(
            Tag.TIMESTAMP.getValue(),
            Tag.BOOL.getValue(),
            Tag.FLOAT.getValue(),
            Tag.INT.getValue(),
            Tag.STR.getValue());

    /**
     * For an object with fields installDir = "/opt" and maxCount = 3, the dumped tree maps
     * install-dir to "/opt" and max-count to the string "3"; a bare String dumps as that scalar
     * and a collection as a sequence. Any failure, including a reflection error, comes back as
     * ConversionException with the original as cause.
     */
    public String convertObjectToYaml(Object obj) {
        try {
            Map<String, Object> map = new LinkedHashMap<>();
            convertObjectToMap(obj, null, map);
            // The tree is built under the null key, which LinkedHashMap allows, and map.get(null)
            // takes the root back out.
            return createYaml(false).dump(map.get(null));
        } catch (Exception e) {
            throw new ConversionException(IMessagesList.Messages.cannotConvertToString(), e);
        }
    }

    public <T> List<T> loadAll(InputStream in, Class<T> clazz) {
        return loadAll(in, null, clazz);
    }


    /**
     * Reads YAML structures from stream.
     */
    public <T> List<T> loadAll(InputStream in, @Nullable IYamlTransformer transformer, Class<T> clazz) {
        List<T> result = new ArrayList<>();
        try {
            // yaml only parses the raw documents and never calls loadAs, so its constructor has no
            // requested type and any tag naming a class is refused there; classYaml binds each
            // re-dumped document to clazz.
            Yaml classYaml = createYaml(true);
            Yaml yaml = createYaml(true);
            // Documents are parsed lazily while forEach iterates, so syntax errors surface inside
            // the loop and reach the catches below.
            Iterable<Object> iter = yaml.loadAll(in);
            iter.forEach(o -> {
                // Empty documents load as null and are skipped, so input holding only document
                // separators yields an empty list.
                if (o != null) {
                    if (transformer != null) {
                        // The cast assumes every document is a mapping; a top-level sequence or
                        // scalar throws ClassCastException, which ends in the general catch.
                        o = transformer.process((Map<Object, Object>) o);
                    }
                    // Round-tripping through text lets classYaml bind the plain maps to clazz;
                    // nulls dump as empty scalars through ConfigRepresentNull and load back as
                    // null.
                    String yamlDoc = classYaml.dump(o);
                    result.add(classYaml.loadAs(yamlDoc, clazz));
                }
            });
        } catch (MarkedYAMLException e) {
            LOGGER.warn(e.getLocalizedMessage(), e);
            throw new ConversionException(IMessagesList.Messages
                    .yamlFormatError(e.getProblemMark().getLine() + 1, e.getProblemMark().getColumn() + 1));
        } catch (Exception e) {
            LOGGER.warn(e.getLocalizedMessage(), e);
            throw new ConversionException(IMessagesList.Messages.generalYamlFormatError());
        }

        return result;
    }

    public <T> T load(InputStream in, Class<T> clazz) {
        try {
            // Reads a single document and binds it straight to clazz without the transformer round
            // trip; every failure, a parse error included, becomes cannotLoadFile with the cause
            // attached.
            return createYaml(true).loadAs(in, clazz);
        } catch (Exception e) {
            throw new ConversionException(IMessagesList.Messages.cannotLoadFile(), e);
        }
    }

    public <T> T load(String yaml, Class<T> clazz) {
        try {
            return createYaml(true).loadAs(yaml, clazz);
        } catch (Exception e) {
            throw new ConversionException(IMessagesList.Messages.cannotLoadFile(), e);
        }
    }

    public <T> List<T> loadAll(String source, Class<T> clazz) {
        return loadAll(source, null, clazz);
    }

    /**
     * Reads YAML structures from string. See loadAll for stream.
     */
    public <T> List<T> loadAll(String source, @Nullable IYamlTransformer transformer, Class<T> clazz) {
        List<T> result = new ArrayList<>();
        try {
            Yaml classYaml = createYaml(true);
            Yaml yaml = createYaml(true);
            Iterable<Object> iter = yaml.loadAll(source);
            iter.forEach(o -> {
                if (o != null) {
                    if (transformer != null) {
                        o = transformer.process((Map<Object, Object>) o);
                    }
                    String yamlDoc = classYaml.dump(o);
                    result.add(classYaml.loadAs(yamlDoc, clazz));
                }
            });
        } catch (MarkedYAMLException e) {
            LOGGER.warn(e.getLocalizedMessage(), e);
            throw new ConversionException(IMessagesList.Messages
                    .yamlFormatError(e.getProblemMark().getLine() + 1, e.getProblemMark().getColumn() + 1));
        } catch (Exception e) {
            LOGGER.warn(e.getLocalizedMessage(), e);
            // Unlike the stream overload, a failure that carries no mark here reports
            // cannotLoadFile rather than generalYamlFormatError.
            throw new ConversionException(IMessagesList.Messages.cannotLoadFile());
        }

        return result;
    }

    /**
     * Puts exactly one entry, keyed by fieldName, into map: a list for collections, a string for
     * simple classes and SemanticVersion, or a nested LinkedHashMap of the non-null fields for
     * anything else. The collection branch relies on that single entry.
     */
    private void convertObjectToMap(Object obj, String fieldName, Map<String, Object> map) {
        Class<?> clazz = obj.getClass();

        if (Collection.class.isAssignableFrom(clazz)) {
            Collection<?> collection = (Collection<?>) obj;
            List<Object> list = new ArrayList<>();
            map.put(fieldName, list);
            for (Object element : collection) {
                // Null elements keep their position as empty strings rather than being dropped.
                if (element == null) {
                    list.add("");
                } else {
                    // Each element is converted under the same key into its own one-entry map and
                    // that entry's value is appended, so nested collections become nested lists
                    // and objects become mappings.
                    Map<String, Object> childMap = new LinkedHashMap<>();
                    convertObjectToMap(element, fieldName, childMap);
                    list.addAll(childMap.values());
                }
            }
        } else if (isSimpleClass(clazz)) {
            map.put(fieldName, obj.toString());
        } else if (clazz.equals(SemanticVersion.class)) {
            // Special case for SemanticVersion objects - use their standard toString()
            map.put(fieldName, obj.toString());
        } else {
            Map<String, Object> childMap = new LinkedHashMap<>();
            map.put(fieldName, childMap);
            // Fields come superclass first, in declaration order; setAccessible opens private ones
            // for reading.
            for (Field field : getFields(obj.getClass())) {
                field.setAccessible(true);
                Object value;
                try {
                    value = field.get(obj);
                } catch (Exception e) {
                    throw new ConversionException(IMessagesList.Messages.cannotExtractFieldValue(field.getName()), e);
                }
                // Null fields are left out, so they never appear as keys in the output.
                if (value != null) {
                    convertObjectToMap(value, dashes(field.getName()), childMap);
                }
            }
        }
    }

    /**
     * Classes written as one toString() scalar; Primitives.isWrapperType covers Integer, Boolean,
     * Character and the other boxes.
     */
    private static boolean isSimpleClass(Class<?> clazz) {
        return clazz.isPrimitive() ||
                Primitives.isWrapperType(clazz) ||
                clazz.isEnum() ||
                String.class.equals(clazz);
    }

    /**
     * Walks from clazz up to, but not including, Object, inserting each class's declared fields at
     * index 0, so for Child extends Base the fields of Base come first. Synthetic fields, such as
     * an inner class's reference to its outer instance, are removed.
     */
    private static Collection<Field> getFields(Class<?> clazz) {
        List<Field> result = new ArrayList<>();

        Class<?> klass = clazz;

        do {
            result.addAll(0, Arrays.asList(klass.getDeclaredFields()));
            klass = klass.getSuperclass();
        }
        while (!klass.equals(Object.class));

        result.removeIf(Field::isSynthetic);

        return result;
    }

    /**
     * Puts a dash before each uppercase letter and lowercases it, so maxCpuCount becomes
     * max-cpu-count; toCamelCase in createYaml maps such keys back on load.
     */
    private static String dashes(String name) {
        StringBuilder builder = new StringBuilder(name.length());

        for (int i = 0; i < name.length(); ++i) {
            char c = name.charAt(i);
            if (Character.isUpperCase(c)) {
                builder.append("-").append(Character.toLowerCase(c));
            } else {
                builder.append(c);
            }
        }

        return builder.toString();
    }

    /**
     * Each call builds new constructor and property objects, so requestedType is never shared
     * between Yaml instances; convertObjectToYaml passes false and every loading method passes
     * true.
     */
    private static Yaml createYaml(boolean convertDashes) {
        Constructor constructor = new Constructor() {
            // Class name given to the latest loadAs call, recorded by getSingleData; before any
            // such call it is null and every tag naming a class is refused.
            private String requestedType;

            // A tag of the document names no class to build: only the requested type is.
            @Override
            public Object getSingleData(Class<?> type) {
                requestedType = type.getName();
                return super.getSingleData(type);
            }

            @Override
            protected Class<?> getClassForName(String name) throws ClassNotFoundException {
                // Only the exact requested class name passes; any other class named by a tag
                // throws ClassNotFoundException.
                if (!name.equals(requestedType)) {
                    throw new ClassNotFoundException(name);
                }
                return super.getClassForName(name);
            }
        };
        constructor.setPropertyUtils(new PropertyUtils() {
            @Override
            public Property getProperty(Class<?> type, String name) {
                // Maps a dashed YAML key to its field name: install-dir becomes InstallDir through
                // Guava, then installDir once the first letter is lowered.
                String convertedName = convertDashes ? toCamelCase(name) : name;
                return super.getProperty(type, convertedName);
            }

            private String toCamelCase(String name) {
                String newName = CaseFormat.LOWER_HYPHEN.to(CaseFormat.UPPER_CAMEL, name);
                return Character.toLowerCase(newName.charAt(0)) + newName.substring(1);
            }
        });
        return createYaml(constructor);
    }

    private static Yaml createYaml(Constructor constructor) {
        DumperOptions options = new DumperOptions();
        // Block style and plain scalars give one key per line and unquoted values where possible;
        // the line break follows the running platform.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setDefaultScalarStyle(DumperOptions.ScalarStyle.PLAIN);
        options.setPrettyFlow(true);
        options.setCanonical(false);
        options.setLineBreak(DumperOptions.LineBreak.getPlatformLineBreak());

        return new Yaml(constructor, new ConfigRepresenter(), options, new Resolver() {
            // This resolver make implicit resolving of basic types impossible.
            // Basic type for all scalar values are string.
            // If we need to separate string representation of number from numerical
            // (str:, int: or float:)
            // we must explicitly set these tags.

            @Override
            public void addImplicitResolver(Tag tag, Pattern regexp, String first) {
                if (!NON_RESOLVED_TAGS.contains(tag.getValue())) {
                    super.addImplicitResolver(tag, regexp, first);
                }
            }
        });
    }


    /**
     * Representer whose only change is the null representer, so a null is written as an empty
     * plain scalar instead of the word null.
     */
    private static final class ConfigRepresenter extends Representer {
        private ConfigRepresenter() {
            this.nullRepresenter = new ConfigRepresentNull();
        }
    }

    private static class ConfigRepresentNull implements Represent {
        public Node representData(Object data) {
            return new ScalarNode(Tag.NULL, "", null, null, DumperOptions.ScalarStyle.PLAIN);
        }
    }

    /**
     * Message texts for ConversionException; LocalizableFactory supplies the implementation, and
     * the {0} and {1} placeholders in each DefaultString take the method arguments in order.
     */
    @Localizable
    interface IMessagesList {

        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Cannot extract field value: {0}.")
        String cannotExtractFieldValue(String fieldName);

        @DefaultString("Cannot load file.")
        String cannotLoadFile();

        @DefaultString("Data format error, line: {0}, column: {1}. See installer documentation about data format.")
        String yamlFormatError(int line, int column);

        @DefaultString("Data format error. See installer documentation about data format.")
        String generalYamlFormatError();

        @DefaultString("Cannot convert object to string.")
        String cannotConvertToString();
    }
}
