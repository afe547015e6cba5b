// Replacement for the app's cloud server: the astronomy. Positions come from astronomy-engine
// (true ecliptic of date); angles, houses, nodes, Lilith, lots and aspects are computed here.
'use strict';
const A = require('astronomy-engine');

const SIGNS = ['Aries', 'Taurus', 'Gemini', 'Cancer', 'Leo', 'Virgo', 'Libra', 'Scorpio', 'Sagittarius', 'Capricorn', 'Aquarius', 'Pisces'];
const PLANETS = ['Sun', 'Moon', 'Mercury', 'Venus', 'Mars', 'Jupiter', 'Saturn', 'Uranus', 'Neptune', 'Pluto'];
const HOUSE_NAMES = { PLACIDUS: 'Placidus', KOCH: 'Koch', CAMPANUS: 'Campanus', REGIOMONTANUS: 'Regiomontanus', PORPHYRY: 'Porphyry', EQUALHSE: 'Equal', WHOLE: 'Whole Sign', NATURAL: 'Natural' };
const D2R = Math.PI / 180, R2D = 180 / Math.PI;
const norm = (x) => ((x % 360) + 360) % 360;
const sdiff = (a, b) => { const d = norm(a - b); return d > 180 ? d - 360 : d; }; // signed a-b in (-180,180]
const sind = (x) => Math.sin(x * D2R), cosd = (x) => Math.cos(x * D2R);

// ---- bodies ----
function bodyEcl(name, t) {
  if (name === 'Sun') { const s = A.SunPosition(t); return { lon: s.elon, lat: s.elat }; }
  if (name === 'Moon') { const m = A.EclipticGeoMoon(t); return { lon: m.lon, lat: m.lat }; }
  const e = A.Ecliptic(A.GeoVector(name, t, true));
  return { lon: e.elon, lat: e.elat };
}
const bodyLon = (name, t) => bodyEcl(name, t).lon;
function bodySpeed(name, t) { // degrees per day
  return sdiff(bodyLon(name, t.AddDays(0.25)), bodyLon(name, t.AddDays(-0.25))) * 2;
}
const centuries = (t) => t.tt / 36525;
function meanNode(t) {
  const T = centuries(t);
  return norm(125.0445479 - 1934.1362891 * T + 0.0020754 * T * T + T ** 3 / 467441 - T ** 4 / 60616000 + A.e_tilt(t).dpsi / 3600);
}
function trueNode(t) { // node of the Moon's osculating orbit: from the angular momentum r x v
  const st = A.GeoMoonState(t), rot = A.Rotation_EQJ_ECT(t);
  const r = A.RotateVector(rot, new A.Vector(st.x, st.y, st.z, t)), v = A.RotateVector(rot, new A.Vector(st.vx, st.vy, st.vz, t));
  const h = [r.y * v.z - r.z * v.y, r.z * v.x - r.x * v.z, r.x * v.y - r.y * v.x];
  return norm(Math.atan2(h[0], -h[1]) * R2D);
}
function meanLilith(t) { // mean lunar apogee
  const T = centuries(t);
  return norm(83.3532465 + 4069.0137287 * T - 0.01032 * T * T - T ** 3 / 80053 + T ** 4 / 18999000 + 180 + A.e_tilt(t).dpsi / 3600);
}

// ---- angles and houses ----
// A point on the ecliptic as an equatorial unit vector, and the ecliptic points on a great circle.
const eclVec = (lam, eps) => [cosd(lam), sind(lam) * cosd(eps), sind(lam) * sind(eps)];
const eqVec = (ra, dec) => [cosd(dec) * cosd(ra), cosd(dec) * sind(ra), sind(dec)];
const dot = (a, b) => a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
const cross = (a, b) => [a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]];
const comb = (ca, a, cb, b) => [ca * a[0] + cb * b[0], ca * a[1] + cb * b[1], ca * a[2] + cb * b[2]];
/** Ecliptic longitude where the ecliptic meets the great circle with pole `pole`, on the side of `ref`. */
function eclipticOnCircle(pole, ref, eps) {
  const lam = norm(Math.atan2(-pole[0], pole[1] * cosd(eps) + pole[2] * sind(eps)) * R2D);
  return dot(eclVec(lam, eps), ref) >= 0 ? lam : norm(lam + 180);
}
function frame(ramc, lat) {
  return { Z: eqVec(ramc, lat), E: eqVec(ramc + 90, 0), N: eqVec(ramc + 180, 90 - lat), M: eqVec(ramc, 0) };
}
const ascAt = (ramc, lat, eps) => { const f = frame(ramc, lat); return eclipticOnCircle(f.Z, f.E, eps); };
const raToLon = (ra, eps) => norm(Math.atan2(sind(ra), cosd(ra) * cosd(eps)) * R2D);
const decOf = (lon, lat, eps) => Math.asin(sind(lat) * cosd(eps) + cosd(lat) * sind(eps) * sind(lon)) * R2D;
function semiArc(dec, lat) { // semi-diurnal arc in degrees, null when circumpolar
  const x = -Math.tan(lat * D2R) * Math.tan(dec * D2R);
  return Math.abs(x) > 1 ? null : Math.acos(x) * R2D;
}

function angles(t, lat, lon) {
  const eps = A.e_tilt(t).tobl;
  const ramc = norm(A.SiderealTime(t) * 15 + lon);
  const f = frame(ramc, lat);
  return {
    eps, ramc, lat,
    asc: eclipticOnCircle(f.Z, f.E, eps),
    mc: eclipticOnCircle(f.E, f.M, eps),
    vertex: eclipticOnCircle(f.N, [-f.E[0], -f.E[1], -f.E[2]], eps),
  };
}

/** Twelve cusps (index 0 = house 1). Quadrant systems fall back to Porphyry where they have no answer. */
function houseCusps(system, ang) {
  const { asc, mc, eps, ramc, lat } = ang;
  const ic = norm(mc + 180);
  const fill = (c11, c12, c2, c3) => [asc, c2, c3, ic, norm(c11 + 180), norm(c12 + 180), norm(asc + 180), norm(c2 + 180), norm(c3 + 180), mc, c11, c12];
  const porphyry = () => {
    const q1 = norm(asc - mc), q2 = norm(ic - asc);
    return fill(norm(mc + q1 / 3), norm(mc + 2 * q1 / 3), norm(asc + q2 / 3), norm(asc + 2 * q2 / 3));
  };
  const f = frame(ramc, lat);
  switch (system) {
    case 'EQUALHSE': case 'EQUAL': return Array.from({ length: 12 }, (_, i) => norm(asc + 30 * i));
    case 'WHOLE': return Array.from({ length: 12 }, (_, i) => norm(Math.floor(asc / 30) * 30 + 30 * i));
    case 'NATURAL': return Array.from({ length: 12 }, (_, i) => 30 * i);
    case 'PORPHYRY': return porphyry();
    case 'CAMPANUS': case 'REGIOMONTANUS': {
      const base = system === 'CAMPANUS' ? f.Z : f.M; // divide the prime vertical or the equator
      const cusp = (deg) => { const v = comb(cosd(deg), base, sind(deg), f.E); return eclipticOnCircle(cross(f.N, v), v, eps); };
      return fill(cusp(30), cusp(60), cusp(120), cusp(150));
    }
    case 'KOCH': {
      const sa = semiArc(decOf(mc, 0, eps), lat);
      if (sa == null) return porphyry();
      return fill(ascAt(ramc - 2 * sa / 3, lat, eps), ascAt(ramc - sa / 3, lat, eps), ascAt(ramc + sa / 3, lat, eps), ascAt(ramc + 2 * sa / 3, lat, eps));
    }
    case 'PLACIDUS': default: {
      // cusp 11/12: RA = RAMC + SDA/3, 2SDA/3; cusp 2/3: RA = RAMC + 180 - 2NSA/3, NSA/3
      const solve = (above, k) => {
        let lam = norm(mc + (above ? k * 30 : 180 - k * 30));
        for (let i = 0; i < 60; i++) {
          const sda = semiArc(decOf(lam, 0, eps), lat);
          if (sda == null) return null;
          const ra = above ? ramc + k * sda / 3 : ramc + 180 - k * (180 - sda) / 3;
          const next = raToLon(ra, eps);
          if (Math.abs(sdiff(next, lam)) < 1e-9) return next;
          lam = next;
        }
        return lam;
      };
      const r = [solve(true, 1), solve(true, 2), solve(false, 2), solve(false, 1)];
      return r.includes(null) ? porphyry() : fill(...r);
    }
  }
}
function houseOf(lon, cusps) {
  for (let i = 0; i < 12; i++) {
    const a = cusps[i], b = cusps[(i + 1) % 12];
    if (norm(lon - a) < (norm(b - a) || 360)) return i + 1;
  }
  return 1;
}

// ---- formatting ----
function position(lon) {
  const l = norm(lon);
  let sign = Math.floor(l / 30), total = Math.round((l - sign * 30) * 3600);
  if (total >= 30 * 3600) { total -= 30 * 3600; sign = (sign + 1) % 12; }
  const d = Math.floor(total / 3600), m = Math.floor((total % 3600) / 60), s = total % 60;
  return [SIGNS[sign], `${d}:${String(m).padStart(2, '0')}:${String(s).padStart(2, '0')}`];
}
const signOf = (lon) => SIGNS[Math.floor(norm(lon) / 30)];
function dms(value, pos, neg) { // 40.71 → "40N42"
  const a = Math.abs(value), d = Math.floor(a), m = Math.round((a - d) * 60);
  return `${m === 60 ? d + 1 : d}${value < 0 ? neg : pos}${String(m === 60 ? 0 : m).padStart(2, '0')}`;
}

// ---- aspects ----
const ASPECTS = [
  { name: 'Conjunction', angle: 0, orb: 8 }, { name: 'Opposition', angle: 180, orb: 8 }, { name: 'Trine', angle: 120, orb: 8 },
  { name: 'Square', angle: 90, orb: 7 }, { name: 'Sextile', angle: 60, orb: 5 }, { name: 'Inconjunct', angle: 150, orb: 3 },
  { name: 'Semi-sextile', angle: 30, orb: 2, minor: true }, { name: 'Semi-square', angle: 45, orb: 2, minor: true },
  { name: 'Sesquiquadrate', angle: 135, orb: 2, minor: true }, { name: 'Quintile', angle: 72, orb: 2, minor: true },
  { name: 'Biquintile', angle: 144, orb: 2, minor: true }, { name: 'Septile', angle: 360 / 7, orb: 1.5, minor: true },
];
const ASPECTING = [...PLANETS, 'N Node', 'Lilith', 'Ascendant', 'Midheaven'];
const orbFactor = (p) => (PLANETS.includes(p) ? 1 : p === 'Lilith' ? 0.3 : 0.7);
/**
 * Aspects between the points of `a` and `b` ({name: lon}); with b null, within `a`. opts.orbScale
 * shrinks the orbs (transits, progressions), opts.minor adds the minor aspects, opts.oneDegree caps orbs at 1.
 */
function findAspects(a, b, opts = {}) {
  const out = {};
  const names1 = Object.keys(a).filter((p) => ASPECTING.includes(p));
  const names2 = b ? Object.keys(b).filter((p) => ASPECTING.includes(p)) : names1;
  names1.forEach((p1, i) => {
    names2.forEach((p2, j) => {
      if (!b && j <= i) return;
      const sep = Math.abs(sdiff((b || a)[p2], a[p1]));
      for (const asp of ASPECTS) {
        if (asp.minor && !opts.minor) continue;
        let orb = asp.orb * Math.min(orbFactor(p1), orbFactor(p2)) * (opts.orbScale || 1);
        if (opts.oneDegree) orb = Math.min(orb, 1);
        const diff = sep - asp.angle;
        if (Math.abs(diff) > orb) continue;
        const r = Math.abs(diff) / orb;
        out[`${p1} ${asp.name} ${p2}`] = {
          Asp_Name: asp.name, Planet_i: p1, Planet_j: p2, Diff: Math.round(diff * 100) / 100,
          Strength: r <= 1 / 3 ? 'strong' : r <= 2 / 3 ? 'medium' : 'weak',
          Interp_Major: `${p1} ${asp.name}`, Interp_Minor: p2, Orb: Math.round(orb * 100) / 100,
        };
        break;
      }
    });
  });
  return out;
}

// ---- chart assembly ----
/** Longitudes of every point at a moment and place, plus cusps and retrograde flags. */
function computeSky(ms, lat, lon, system, settings = {}) {
  const t = A.MakeTime(new Date(ms));
  const ang = angles(t, lat, lon);
  const lons = {}, lats = {}, retro = {};
  for (const p of PLANETS) {
    const e = bodyEcl(p, t);
    lons[p] = e.lon; lats[p] = e.lat;
    retro[p] = p !== 'Sun' && p !== 'Moon' && bodySpeed(p, t) < 0;
  }
  const node = settings.mean_node === true ? meanNode : trueNode;
  lons['N Node'] = node(t);
  lons['S Node'] = norm(lons['N Node'] + 180);
  retro['N Node'] = retro['S Node'] = sdiff(node(t.AddDays(0.5)), node(t.AddDays(-0.5))) < 0;
  lons.Lilith = meanLilith(t);
  lons.Ascendant = ang.asc; lons.Midheaven = ang.mc; lons.Vertex = ang.vertex;
  const night = settings.day_night_formula === true && houseOf(lons.Sun, houseCusps('EQUALHSE', ang)) <= 6; // Sun below the horizon
  lons['P Fort'] = norm(ang.asc + (night ? lons.Sun - lons.Moon : lons.Moon - lons.Sun));
  return { t, ms, ang, lons, lats, retro, cusps: houseCusps(system, ang), system };
}
/** The `points` object of a chart base: positions of `lons` placed in the houses of `cusps`. */
function buildPoints(lons, cusps, retro = {}, lats = {}, eps = 23.44, margin = 1) {
  const points = {};
  const decl = {};
  for (const [p, l] of Object.entries(lons)) decl[p] = decOf(l, lats[p] || 0, eps);
  for (const [p, l] of Object.entries(lons)) {
    const house = p === 'Ascendant' ? 1 : p === 'Midheaven' ? 10 : houseOf(l, cusps);
    const next = cusps[house % 12];
    const dAspects = Object.keys(decl).filter((q) => q !== p && PLANETS.includes(q) && PLANETS.includes(p))
      .filter((q) => Math.abs(Math.abs(decl[p]) - Math.abs(decl[q])) <= 1)
      .map((q) => ({ decl_aspect: Math.sign(decl[p]) === Math.sign(decl[q]) ? 'Parallel' : 'Contra_P', planet: q }));
    points[p] = {
      position: position(l), house: String(house),
      'Active in house': norm(next - l) <= margin && p !== 'Ascendant' && p !== 'Midheaven',
      retrograde: !!retro[p], declination: dms(decl[p], 'N', 'S'),
    };
    if (dAspects.length) points[p].declinational_aspects = dAspects;
  }
  return points;
}
const cuspList = (cusps) => cusps.map((c, i) => ({ house: String(i + 1), position: position(c) }));
function locationJson(place, lat, lng, tz) {
  return { city: place ? place.name : '', state: place ? place.state : '', country: place ? (place.country === 'United States' ? 'USA' : place.country) : '', latitude: dms(lat, 'N', 'S'), longitude: dms(lng, 'E', 'W'), timezone: tz || '' };
}

/** Moment of the Sun's return to `sunLon` in the given year. */
function solarReturnMs(sunLon, year) {
  const start = A.MakeTime(new Date(Date.UTC(year, 0, 1) - 2 * 86400000));
  const r = A.SearchSunLongitude(sunLon, start, 370);
  return r.date.getTime();
}
/** Moon phase name as the current screen shows it. */
function moonPhaseName(t) {
  const a = A.MoonPhase(t);
  const names = ['New Moon', 'Waxing Crescent Phase', 'First Quarter Phase', 'Waxing Gibbous Phase', 'Full Moon', 'Waning Gibbous Phase', 'Last Quarter Phase', 'Waning Crescent Phase'];
  return names[Math.floor(norm(a + 22.5) / 45) % 8];
}
/** Time when f(t) (a signed angle function) crosses zero between t0 and t1 (ms), by bisection. */
function bisect(f, t0, t1) {
  let f0 = f(t0);
  for (let i = 0; i < 40; i++) {
    const m = (t0 + t1) / 2, fm = f(m);
    if ((fm < 0) === (f0 < 0)) { t0 = m; f0 = fm; } else t1 = m;
  }
  return (t0 + t1) / 2;
}
const at = (ms) => A.MakeTime(new Date(ms));
/** The Moon's current sign, its next ingress, and the void-of-course period before that ingress. */
function moonVoid(ms) {
  const moonLon = (m) => bodyLon('Moon', at(m));
  const signStart = Math.floor(moonLon(ms) / 30) * 30;
  const crossing = (target, from, dir) => { // first time from `from` (ms) going dir (+1/-1) the Moon reaches target
    let a = from;
    for (let i = 0; i < 200; i++) {
      const b = a + dir * 3600000;
      const fa = sdiff(moonLon(a), target), fb = sdiff(moonLon(b), target);
      if ((fa < 0) !== (fb < 0) && Math.abs(fa - fb) < 90) return bisect((m) => sdiff(moonLon(m), target), Math.min(a, b), Math.max(a, b));
      a = b;
    }
    return from;
  };
  const ingress = crossing(norm(signStart + 30), ms, 1);
  const entered = crossing(signStart, ms, -1);
  // sample the Moon's elongation from each planet hourly; the last exact major aspect before the ingress
  const others = PLANETS.filter((p) => p !== 'Moon');
  const samples = [];
  for (let m = entered; ; m += 3600000) {
    const x = Math.min(m, ingress), t = at(x), moon = bodyLon('Moon', t);
    samples.push({ x, d: others.map((p) => sdiff(moon, bodyLon(p, t))) });
    if (x >= ingress) break;
  }
  let lastAspect = entered;
  for (let i = 1; i < samples.length; i++) {
    others.forEach((p, k) => {
      for (const angle of [0, 60, 90, 120, 180, -60, -90, -120]) {
        const h1 = sdiff(samples[i - 1].d[k], angle), h2 = sdiff(samples[i].d[k], angle);
        if ((h1 < 0) !== (h2 < 0) && Math.abs(h1 - h2) < 90) {
          const h = (x) => { const t = at(x); return sdiff(sdiff(bodyLon('Moon', t), bodyLon(p, t)), angle); };
          lastAspect = Math.max(lastAspect, bisect(h, samples[i - 1].x, samples[i].x));
        }
      }
    });
  }
  return { sign: SIGNS[signStart / 30], nextSign: SIGNS[(signStart / 30 + 1) % 12], vocStart: lastAspect, ingress };
}
/** Mercury's current retrograde period or the next one: {current, from, to} in ms. */
function mercuryRetro(ms) {
  const speed = (m) => bodySpeed('Mercury', at(m));
  const day = 86400000;
  const findStation = (from, dir, wantRetro) => {
    for (let m = from, i = 0; i < 400; i++, m += dir * day) {
      const n = m + dir * day;
      if ((speed(n) < 0) === wantRetro && (speed(m) < 0) !== wantRetro) return bisect(speed, Math.min(m, n), Math.max(m, n));
    }
    return null;
  };
  if (speed(ms) < 0) return { current: true, from: findStation(ms, -1, false), to: findStation(ms, 1, false) };
  const from = findStation(ms, 1, true);
  return { current: false, from, to: from ? findStation(from + day, 1, false) : null };
}

module.exports = { A, SIGNS, PLANETS, HOUSE_NAMES, norm, sdiff, bodyLon, computeSky, angles, houseCusps, houseOf, buildPoints, cuspList, locationJson, findAspects, position, signOf, dms, decOf, raToLon, ascAt, solarReturnMs, moonPhaseName, moonVoid, mercuryRetro };
