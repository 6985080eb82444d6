// Anatomic look: Phong lighting with the material's colours (light 0), modulated by the
// vertex colour; cloudFactor (1 for bone, lower for airways) fades the edges that face away
// from the viewer, so thin structures look cloudy.
uniform float cloudFactor;

varying vec3 vNormal;
varying vec3 vPosition;
varying vec4 vColor;

void main()
{
	vec3 n = normalize(vNormal);
	vec3 v = normalize(-vPosition);
	if (dot(n, v) < 0.0)
		n = -n;
	vec3 l = normalize(gl_LightSource[0].position.xyz - vPosition * gl_LightSource[0].position.w);
	vec3 h = normalize(l + v);
	float diff = max(dot(n, l), 0.0);
	float spec = (diff > 0.0) ? pow(max(dot(n, h), 0.0), max(gl_FrontMaterial.shininess, 1.0)) : 0.0;
	vec3 color = gl_FrontMaterial.ambient.rgb * 0.3
		+ gl_FrontMaterial.diffuse.rgb * vColor.rgb * diff
		+ gl_FrontMaterial.specular.rgb * spec;
	float facing = abs(dot(n, v));
	float alpha = gl_FrontMaterial.diffuse.a * mix(1.0, facing, 1.0 - cloudFactor);
	gl_FragColor = vec4(color, alpha);
}
