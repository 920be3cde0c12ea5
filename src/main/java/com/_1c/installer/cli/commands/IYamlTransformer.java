/*
 * Transforms one untyped map into another through a single method.
 */
package com._1c.installer.cli.commands;

import java.util.Map;

public interface IYamlTransformer {

	Map<Object, Object> process(Map<Object, Object> map);
}
