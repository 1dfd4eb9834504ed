package com.draralin.knime.util;

import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.knime.core.node.workflow.FlowVariable;

public class SFlowVariableUtils {

    // Replace every %name% reference in the text with the value of the matching flow variable,
    // optionally considering only flow variables with the given prefix (stripped from the name)
    public static String replaceFlowVariables(String text, Map<String, FlowVariable> fvMap, Optional<String> prefix) {
        String replacedText = text;
        // Variables are applied in map order, so a value that itself contains %other% may be
        // expanded by a later variable.
        for (FlowVariable fVar : fvMap.values()) {
            String name  = fVar.getName();
            String value = fVar.getValueAsString();
            String prefixStr = prefix.orElse("");
            if (!prefixStr.isEmpty()) {
                if (name.startsWith(prefixStr)) {
                    // The prefix is read as a regex and only its first match is stripped, e.g.
                    // prefix "p_" and variable "p_x" replace "%x%".
                    String tmpName = name.replaceFirst(prefixStr, "");
                    // Quoting makes regex characters in names, and $ or \ in values, count
                    // literally.
                    replacedText = replacedText.replaceAll(
                        Pattern.quote("%"+ tmpName + "%"),
                        Matcher.quoteReplacement(value)
                    ); 
                }
            }
            else {
                replacedText = replacedText.replaceAll(
                    Pattern.quote("%"+ name + "%"),
                    Matcher.quoteReplacement(value)
                );
            }
        }
        return replacedText;
    }
}
