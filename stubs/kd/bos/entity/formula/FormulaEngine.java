package kd.bos.entity.formula;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import kd.bos.entity.function.BOSUDFunction;
import kd.bos.exception.KDBizException;

/**
 * Stand-in for the platform's formula evaluation: runs a formula with commons-jexl3, dotted field keys
 * ("ref.name") resolved whole through the expression context and functions called by their registered name.
 */
public class FormulaEngine {
    private static final JexlEngine JEXL = new JexlBuilder()
            .permissions(JexlPermissions.RESTRICTED.compose(FormulaEngine.class.getPackage().getName() + ".*")).strict(false).silent(false).safe(true).create();
    private static final Map<String, BOSUDFunction> FUNCTIONS = new ConcurrentHashMap<>();
    private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "eq", "ne", "lt", "le", "gt", "ge",
            "true", "false", "null", "empty", "size", "new", "var", "if", "else", "return");

    public static void registerFunction(BOSUDFunction function) {
        FUNCTIONS.put(function.getName().toLowerCase(Locale.ROOT), function);
    }

    public static Object execute(String expression, ExpressionContext expContext, Map<String, Object> values) {
        Map<String, String> varNames = new HashMap<>();
        String script = rewrite(expression, varNames);
        Map<String, Object> resolved = new HashMap<>();
        JexlContext jexlContext = new JexlContext() {
            @Override
            public Object get(String name) {
                String key = varNames.getOrDefault(name, name);
                if (values != null && values.containsKey(key)) {
                    return values.get(key);
                }
                if (!resolved.containsKey(key)) {
                    OutValue<Object> out = new OutValue<>();
                    expContext.tryGetValue(key, out);
                    resolved.put(key, out.get());
                }
                return resolved.get(key);
            }

            @Override
            public void set(String name, Object value) {
                resolved.put(varNames.getOrDefault(name, name), value);
            }

            @Override
            public boolean has(String name) {
                return true;
            }
        };
        jexlContext.set("__f", new Functions(expContext));
        return JEXL.createScript(script).execute(jexlContext);
    }

    /** Calls the registered functions on an instance bound to the expression context. */
    public static class Functions {
        private final ExpressionContext expContext;

        Functions(ExpressionContext expContext) {
            this.expContext = expContext;
        }

        public Object call(String name, Object... args) {
            BOSUDFunction function = FUNCTIONS.get(name.toLowerCase(Locale.ROOT));
            if (function == null) {
                throw new KDBizException("unknown function: " + name);
            }
            return function.getInstance(expContext).call(args);
        }
    }

    private static String variable(String name, Map<String, String> varNames) {
        if (name.indexOf('.') == -1) {
            return name;
        }
        String var = "__v" + varNames.size();
        varNames.put(var, name);
        return var;
    }

    /** Turns "f(a.b, c)" into "__f.call('f', __v0, c)", keeping the dotted keys in varNames; "a.b.m(" calls m on a.b. */
    private static String rewrite(String expression, Map<String, String> varNames) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        int n = expression.length();
        while (i < n) {
            char c = expression.charAt(i);
            if (c == '\'' || c == '"') {
                int j = i + 1;
                while (j < n && expression.charAt(j) != c) {
                    j += expression.charAt(j) == '\\' ? 2 : 1;
                }
                j = Math.min(j + 1, n);
                sb.append(expression, i, j);
                i = j;
            } else if (Character.isDigit(c)) {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(expression.charAt(j)) || expression.charAt(j) == '.')) {
                    j++;
                }
                sb.append(expression, i, j);
                i = j;
            } else if (Character.isJavaIdentifierStart(c)) {
                int j = i;
                while (j < n && (Character.isJavaIdentifierPart(expression.charAt(j)) || expression.charAt(j) == '.')) {
                    j++;
                }
                String name = expression.substring(i, j);
                int k = j;
                while (k < n && Character.isWhitespace(expression.charAt(k))) {
                    k++;
                }
                boolean call = k < n && expression.charAt(k) == '(';
                if (KEYWORDS.contains(name)) {
                    sb.append(name);
                } else if (call && name.indexOf('.') > 0) {
                    sb.append(variable(name.substring(0, name.lastIndexOf('.')), varNames)).append(name.substring(name.lastIndexOf('.')));
                } else if (call) {
                    int m = k + 1;
                    while (m < n && Character.isWhitespace(expression.charAt(m))) {
                        m++;
                    }
                    boolean noArgs = m < n && expression.charAt(m) == ')';
                    sb.append("__f.call('").append(name).append(noArgs ? "'" : "', ");
                    j = k + 1;
                } else {
                    sb.append(variable(name, varNames));
                }
                i = j;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }
}
