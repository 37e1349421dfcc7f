/*
 * Formula function named getCosmicToken that ignores its arguments and returns an access token
 * obtained through OpenApiAuthUtil.
 */
package kd.bos.nocode.func;

import java.util.Map;

import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.exception.KDBizException;
import kd.bos.nocode.utils.OpenApiAuthUtil;

public class CosmicTokenFunc implements BOSUDFunction {
    ExpressionContext expContext;

    public CosmicTokenFunc() {
    }

    public CosmicTokenFunc(ExpressionContext expContext){
        this.expContext = expContext;
    }

    @Override
    public BOSUDFunction getInstance(ExpressionContext expContext) {
        // Each call binds a new instance to the given context.
        return new CosmicTokenFunc(expContext);
    }


    @Override
    public String getName() {
        return "getCosmicToken";
    }

    @Override
    public Object call(Object... objects) {
        Map<String, Object> map = OpenApiAuthUtil.getAccessToken();
        // Without an access_token entry, the text of the "request" entry becomes the error
        // message.
        if(null == map.get("access_token")){
            throw new KDBizException(map.get("request").toString());
        }
        return map.get("access_token").toString();
    }
}
