// Anatomic look of bone and airway surfaces: passes the eye-space position, normal and the
// per-vertex colour (set from the surface curvature) to the fragment shader.
varying vec3 vNormal;
varying vec3 vPosition;
varying vec4 vColor;

void main()
{
	vec4 eyePos = gl_ModelViewMatrix * gl_Vertex;
	vPosition = eyePos.xyz;
	vNormal = normalize(gl_NormalMatrix * gl_Normal);
	vColor = gl_Color;
	gl_Position = gl_ModelViewProjectionMatrix * gl_Vertex;
}
