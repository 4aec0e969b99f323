package org.mule.weave.extension.plugin.command;

import com.google.gson.JsonPrimitive;
import java.util.List;
import org.eclipse.lsp4j.ExecuteCommandParams;

class CommandArguments {

    /**
     * The argument at the index as text (the client sends JSON values), or null.
     */
    static String argument(ExecuteCommandParams params, int index) {
        List<Object> arguments = params.getArguments();
        if (arguments == null || arguments.size() <= index) {
            return null;
        }
        Object value = arguments.get(index);
        return value instanceof JsonPrimitive ? ((JsonPrimitive) value).getAsString() : String.valueOf(value);
    }
}
