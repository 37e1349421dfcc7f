/*
 * Draws a 24x24 line icon as SVG and writes it straight to the servlet response instead of
 * returning a result object. The color and icon index come from the query string, with defaults,
 * and both are validated by regex. The index picks a polygon side count, and vertices are placed
 * on a circle inside a rounded square frame.
 */
package kd.bos.nocode.restapi.service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.api.DirectRestApiService;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.servlet.context.RestApiContext;

/**
 * 菜单图标：{@code common/svgs/create_svg_line?color=%23rrggbb&svg=svgN} 画出第 N 个线条图标（N+3 边的正多边形，
 * 外加圆角方框），线条取给定颜色，直接以 image/svg+xml 返回。
 */
public class SvgDirectRestApiServiceImpl implements DirectRestApiService {
    /**
     * This accepts #rgb or #rrggbb only.
     */
    private static final Pattern COLOR = Pattern.compile("#[0-9a-fA-F]{3}([0-9a-fA-F]{3})?");
    /**
     * The icon index is one to three digits, so from 0 to 999.
     */
    private static final Pattern SVG = Pattern.compile("svg(\\d{1,3})");

    @Override
    public void execute(RestApiParam param) {
        Map<String, String> query = param.getRequest().getHttpQueryString();
        String color = query.getOrDefault("color", "#5582F3");
        Matcher svgMatcher = SVG.matcher(query.getOrDefault("svg", "svg0"));
        // Invalid parameters fail before anything is written to the response.
        if (!COLOR.matcher(color).matches() || !svgMatcher.matches()) {
            throw new RestApiException(ResManager.loadKDString("图标参数有误：color 为 #rrggbb，svg 为 svg加序号",
                    "SvgDirectRestApiServiceImpl_0", "bos-nocode-core"));
        }
        // Side counts run from 3 to 8: svg0 gives 3 sides, svg7 gives 7 % 6 + 3 = 4, and svg5
        // gives 8.
        int sides = Integer.parseInt(svgMatcher.group(1)) % 6 + 3;
        StringBuilder points = new StringBuilder();
        for (int i = 0; i < sides; i++) {
            // Starting at -π/2 puts the first vertex straight up, since SVG y grows downward: for
            // i = 0 the point is (12.00, 6.00), on a radius-6 circle about the center (12, 12).
            double a = -Math.PI / 2 + 2 * Math.PI * i / sides;
            // Locale.ROOT keeps the decimal point a '.' whatever the default locale is; the
            // trailing space is trimmed when the markup is built.
            points.append(String.format(Locale.ROOT, "%.2f,%.2f ", 12 + 6 * Math.cos(a), 12 + 6 * Math.sin(a)));
        }
        // The color is inserted into the markup as-is, and the regex above limits it to '#' and
        // hex digits.
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"24\" height=\"24\" viewBox=\"0 0 24 24\""
                + " fill=\"none\" stroke=\"" + color + "\" stroke-width=\"1.5\" stroke-linejoin=\"round\">"
                + "<rect x=\"2\" y=\"2\" width=\"20\" height=\"20\" rx=\"4\"/>"
                + "<polygon points=\"" + points.toString().trim() + "\"/></svg>";
        HttpServletResponse response = RestApiContext.getResponse();
        // The content type is set before the body is written.
        response.setContentType("image/svg+xml;charset=UTF-8");
        try {
            response.getOutputStream().write(svg.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The IOException is wrapped unchecked because execute declares no checked exceptions.
            throw new UncheckedIOException(e);
        }
    }
}
