// Replacement for the app's cloud server: builds the chart `base` objects (natal, transit,
// progression, solar arc, solar return, relationship, composite, daily horoscope, current sky).
'use strict';
const astro = require('./astro');
const places = require('./places');
const text = require('./text');
const { A, PLANETS, HOUSE_NAMES, norm, sdiff } = astro;

class ClientError extends Error {}
const DAY = 86400000;
const pad = (n) => String(n).padStart(2, '0');
const ymd = (p) => `${String(p.y).padStart(4, '0')}-${pad(p.mo)}-${pad(p.d)}`;
const hm = (p) => `${pad(p.h)}:${pad(p.mi)}`;
const offsetText = (min) => { const a = Math.round(Math.abs(min)); return `${min < 0 ? '-' : '+'}${pad(Math.floor(a / 60))}:${pad(a % 60)}`; };
const WEEKDAYS = ['Sun', 'Mon', 'Tue', 'Wed', 'Thu', 'Fri', 'Sat'];
const clock = (p) => `${WEEKDAYS[p.wd]} ${((p.h + 11) % 12) + 1}:${pad(p.mi)} ${p.h < 12 ? 'AM' : 'PM'}`;

function parseSettings(s) {
  if (!s) return {};
  if (typeof s === 'object') return s;
  try { return JSON.parse(s); } catch { return {}; }
}
function houseSystem(...candidates) {
  for (const c of candidates) {
    const k = String(c || '').toUpperCase().replace(/\s+/g, '');
    if (k === 'EQUAL') return 'EQUALHSE';
    if (HOUSE_NAMES[k]) return k;
    const byName = Object.keys(HOUSE_NAMES).find((x) => HOUSE_NAMES[x].toUpperCase().replace(/\s+/g, '') === k);
    if (byName) return byName;
  }
  return 'PLACIDUS';
}
const int = (v, name) => {
  const n = Number(v);
  if (v === undefined || v === null || v === '' || !Number.isFinite(n)) throw new ClientError(`missing or bad ${name}`);
  return Math.trunc(n);
};
function placeOrThrow(city, state, country) {
  const p = places.findPlace(city, state, country);
  if (!p) throw new ClientError(`unknown place: ${[city, state, country].filter(Boolean).join(', ')}`);
  return p;
}
/** Where a derived chart is looked at: the chart's current place, else its birth place. */
function currentPlaceOf(natal) {
  const inp = natal.input;
  return places.findPlace(inp.location.current_city, inp.location.current_state, inp.location.current_country) || inp.place;
}

// ---- natal ----
/** Computes a natal chart from a chart_request. Returns {base, input, dst}. */
function natal(cr) {
  const b = cr.birth_date || {};
  const loc = cr.location || {};
  const place = placeOrThrow(loc.city, loc.state, loc.country);
  const settings = parseSettings(cr.chart_settings);
  const system = houseSystem(cr.house_calc, settings.default_house_calc);
  const y = int(b.birth_year, 'birth_year'), mo = int(b.birth_month, 'birth_month'), d = int(b.birth_day, 'birth_day');
  let h = b.birth_hour_24 == null || Number(b.birth_hour_24) < 0 ? 12 : int(b.birth_hour_24, 'birth_hour_24');
  let mi = b.birth_minutes == null || Number(b.birth_minutes) < 0 ? 0 : int(b.birth_minutes, 'birth_minutes');
  if (mo < 1 || mo > 12 || d < 1 || d > 31 || h > 23 || mi > 59) throw new ClientError('birth date out of range');
  const opts = { lmt: cr.lmt_override === true, dst: typeof cr.dst_override === 'boolean' ? cr.dst_override : undefined };
  let utc = places.localToUtc(y, mo, d, h, mi, place, opts);
  if (cr.sunrise === true) { // unknown birth time: the moment of sunrise that day
    const midnight = places.localToUtc(y, mo, d, 0, 0, place, opts);
    const rise = A.SearchRiseSet('Sun', new A.Observer(place.latitude, place.longitude, 0), +1, A.MakeTime(new Date(midnight.ms)), 1);
    if (rise) {
      const local = places.utcToLocal(rise.date.getTime(), midnight.offset);
      h = local.h; mi = local.mi;
      utc = { ...midnight, ms: rise.date.getTime() };
    }
  }
  const input = { cr, place, settings, system, ms: utc.ms, offset: utc.offset, dst: utc.dst, first_name: cr.first_name || '', last_name: cr.last_name || '', location: loc };
  return { base: natalBase(input, { y, mo, d, h, mi }), input, dst: utc.dst };
}
function natalSky(input) {
  return astro.computeSky(input.ms, input.place.latitude, input.place.longitude, input.system, input.settings);
}
function natalBase(input, p) {
  const sky = natalSky(input);
  const s = input.settings;
  const local = p || places.utcToLocal(input.ms, input.offset);
  return {
    chart_type: 'natal', first_name: input.first_name, last_name: input.last_name,
    date: ymd(local), time: hm(local), utc: new Date(input.ms).toISOString(), utc_offset: offsetText(input.offset), dst: input.dst,
    house_system: input.system, house_calcs: HOUSE_NAMES[input.system],
    location: astro.locationJson(input.place, input.place.latitude, input.place.longitude, input.place.timeZone),
    points: astro.buildPoints(sky.lons, sky.cusps, sky.retro, sky.lats, sky.ang.eps, marginOf(s)),
    aspects: astro.findAspects(aspectable(sky.lons, s), null, { minor: s.minor_aspects === true, oneDegree: s.one_degree_only === true }),
    house_cusps: astro.cuspList(sky.cusps),
  };
}
const marginOf = (s) => (Number.isFinite(Number(s.house_cusp_margin)) ? Number(s.house_cusp_margin) : 1);
const only = (lons, keep) => Object.fromEntries(Object.entries(lons).filter(([k]) => keep(k)));
/** Points that take part in aspects: nodes and Lilith only when the chart settings ask for them. */
const aspectable = (lons, s = {}) => only(lons, (k) => k !== 'Vertex' && k !== 'P Fort' && k !== 'S Node'
  && (k !== 'N Node' || s.include_lunar_nodes === true) && (k !== 'Lilith' || s.lilith_vertex === true));
const MOVING = (k) => PLANETS.includes(k) || k === 'N Node' || k === 'S Node' || k === 'Lilith';

// ---- transit, progression, solar arc ----
function targetMs(td, place) {
  const y = int(td.target_year, 'target_year'), mo = int(td.target_month, 'target_month'), d = int(td.target_day, 'target_day');
  const h = Number(td.target_hour24 ?? td.target_hour ?? 12) || 0, mi = Number(td.target_minutes ?? td.target_minute ?? 0) || 0;
  return { ms: places.localToUtc(y, mo, d, h, mi, place).ms, parts: { y, mo, d, h, mi } };
}
function progressedAngles(natalSkyV, arc, lat) {
  const eps = natalSkyV.ang.eps;
  const mc = norm(natalSkyV.ang.mc + arc);
  const ramc = norm(Math.atan2(Math.sin(mc * Math.PI / 180) * Math.cos(eps * Math.PI / 180), Math.cos(mc * Math.PI / 180)) * 180 / Math.PI);
  return { Ascendant: astro.ascAt(ramc, lat, eps), Midheaven: mc };
}
/** subtype: transit | progression | solar arc; td: target_date of the request. */
function derived(natalRec, subtype, td) {
  const input = natalRec.input;
  const nsky = natalSky(input);
  const place = currentPlaceOf(natalRec);
  const target = targetMs(td, place);
  const s = input.settings;
  let lons, retro = {}, lats = {}, orbScale;
  if (subtype === 'transit') {
    const tsky = astro.computeSky(target.ms, place.latitude, place.longitude, input.system, s);
    lons = only(tsky.lons, MOVING); retro = tsky.retro; lats = tsky.lats; orbScale = 0.3;
  } else {
    const progMs = input.ms + (target.ms - input.ms) / 365.2422;
    const psky = astro.computeSky(progMs, input.place.latitude, input.place.longitude, input.system, s);
    const arc = sdiff(psky.lons.Sun, nsky.lons.Sun);
    if (subtype === 'progression') {
      lons = { ...only(psky.lons, MOVING), ...progressedAngles(nsky, arc, input.place.latitude) };
      retro = psky.retro; lats = psky.lats;
    } else {
      lons = Object.fromEntries(Object.entries(only(nsky.lons, (k) => MOVING(k) || k === 'Ascendant' || k === 'Midheaven')).map(([k, v]) => [k, norm(v + arc)]));
    }
    orbScale = 0.15;
  }
  return {
    chart_type: subtype, first_name: input.first_name, last_name: input.last_name,
    date: ymd(target.parts), time: hm(target.parts), target_date: ymd(target.parts), natal_date: ymd(places.utcToLocal(input.ms, input.offset)),
    house_system: input.system, house_calcs: HOUSE_NAMES[input.system],
    current: astro.locationJson(place, place.latitude, place.longitude, place.timeZone),
    points: astro.buildPoints(lons, nsky.cusps, retro, lats, nsky.ang.eps, marginOf(s)),
    aspects: astro.findAspects(aspectable(lons, s), aspectable(nsky.lons, s), { orbScale, minor: s.minor_aspects === true, oneDegree: s.one_degree_only === true }),
    house_cusps: astro.cuspList(nsky.cusps),
  };
}

// ---- solar return ----
function solarReturn(natalRec, year, location) {
  const input = natalRec.input;
  const loc = location || {};
  const place = places.findPlace(loc.current_city, loc.current_state, loc.current_country) || currentPlaceOf(natalRec);
  const ms = astro.solarReturnMs(natalSky(input).lons.Sun, int(year, 'target_year'));
  const sky = astro.computeSky(ms, place.latitude, place.longitude, input.system, input.settings);
  const local = places.utcToLocal(ms, place.timeZone);
  return {
    chart_type: 'solar return', first_name: input.first_name, last_name: input.last_name, target_year: Number(year),
    date: ymd(local), time: hm(local), utc: new Date(ms).toISOString(),
    house_system: input.system, house_calcs: HOUSE_NAMES[input.system],
    current: astro.locationJson(place, place.latitude, place.longitude, place.timeZone),
    points: astro.buildPoints(sky.lons, sky.cusps, sky.retro, sky.lats, sky.ang.eps, marginOf(input.settings)),
    aspects: astro.findAspects(aspectable(sky.lons, input.settings), null, { minor: input.settings.minor_aspects === true }),
    house_cusps: astro.cuspList(sky.cusps),
  };
}

// ---- relationship and composite ----
const METER = {
  'Overall Score': null, 'Long Term': ['Saturn', 'Sun', 'Moon', 'Jupiter'], 'Career Support': ['Sun', 'Saturn', 'Jupiter', 'Mars', 'Midheaven'],
  'Home & Family': ['Moon', 'Venus', 'Saturn', 'Ascendant'], Communication: ['Mercury', 'Moon', 'Sun'], Money: ['Venus', 'Jupiter', 'Saturn'],
  'Romantic Attraction': ['Venus', 'Mars', 'Moon', 'Sun'],
};
function compatibility(aspects) {
  return Object.entries(METER).map(([label, set]) => {
    let sum = 0, n = 0;
    for (const a of Object.values(aspects)) {
      if (set && !(set.includes(a.Planet_i) || set.includes(a.Planet_j))) continue;
      const w = a.Strength === 'strong' ? 1 : a.Strength === 'medium' ? 0.66 : 0.33;
      const harmony = /Trine|Sextile|Quintile|Biquintile/.test(a.Asp_Name) ? 1
        : a.Asp_Name === 'Conjunction' ? (/Saturn|Pluto|Mars/.test(a.Planet_i + a.Planet_j) ? 0.2 : 0.8)
          : /Square|Opposition/.test(a.Asp_Name) ? -0.8 : -0.3;
      sum += w * harmony; n++;
    }
    const score = Math.max(0, Math.min(10, 5 + (n ? (sum / Math.sqrt(n)) * 2 : 0) + Math.min(n, 20) / 10));
    return [label, Math.round(score * 10) / 10];
  });
}
function relationship(rec1, rec2) {
  const s1 = natalSky(rec1.input), s2 = natalSky(rec2.input);
  // Planet_i is the second person's planet, as the app labels it (like points: B's planets in A's houses)
  const aspects = astro.findAspects(aspectable(s2.lons, rec1.input.settings), aspectable(s1.lons, rec1.input.settings), { orbScale: 0.75 });
  const p = rec1.input.place;
  return {
    chart_type: 'relationship', first_name: rec1.input.first_name, last_name: rec1.input.last_name,
    first_name2: rec2.input.first_name, last_name2: rec2.input.last_name,
    date: ymd(places.utcToLocal(rec1.input.ms, rec1.input.offset)),
    house_system: rec1.input.system, house_calcs: HOUSE_NAMES[rec1.input.system],
    current: astro.locationJson(p, p.latitude, p.longitude, p.timeZone),
    points: astro.buildPoints(s2.lons, s1.cusps, s2.retro, s2.lats, s1.ang.eps, marginOf(rec1.input.settings)),
    aspects,
    'Compatibility Meter': compatibility(aspects),
    house_cusps: astro.cuspList(s1.cusps),
  };
}
const midpoint = (a, b) => norm(a + sdiff(b, a) / 2);
function composite(rec1, rec2) {
  const s1 = natalSky(rec1.input), s2 = natalSky(rec2.input);
  const lons = {};
  for (const k of Object.keys(s1.lons)) if (k in s2.lons) lons[k] = midpoint(s1.lons[k], s2.lons[k]);
  let cusps = s1.cusps.map((c, i) => midpoint(c, s2.cusps[i]));
  if (Math.abs(sdiff(cusps[9], lons.Midheaven)) > 90) cusps = cusps.map((c) => norm(c + 180));
  const mid = rec1.input.ms / 2 + rec2.input.ms / 2;
  const p = rec1.input.place;
  return {
    chart_type: 'composite', first_name: rec1.input.first_name, last_name: rec1.input.last_name,
    first_name2: rec2.input.first_name, last_name2: rec2.input.last_name,
    date: ymd(places.utcToLocal(mid, 0)),
    house_system: rec1.input.system, house_calcs: HOUSE_NAMES[rec1.input.system],
    current: astro.locationJson(p, p.latitude, p.longitude, p.timeZone),
    points: astro.buildPoints(lons, cusps, {}, {}, s1.ang.eps, marginOf(rec1.input.settings)),
    aspects: astro.findAspects(aspectable(lons, rec1.input.settings), null, {}),
    'Compatibility Meter': compatibility(astro.findAspects(only(s1.lons, MOVING), only(s2.lons, MOVING), { orbScale: 0.75 })),
    house_cusps: astro.cuspList(cusps),
  };
}

// ---- daily horoscope ----
const DAILY_ORB = { Moon: 3, Sun: 1.5, Mercury: 1.5, Venus: 1.5, Mars: 1.5 };
function dayHoroscope(natalRec, ms, tz) {
  const nsky = natalSky(natalRec.input);
  const t = A.MakeTime(new Date(ms));
  const items = [];
  for (const p of PLANETS) {
    const lon = astro.bodyLon(p, t);
    for (const q of [...PLANETS, 'Ascendant', 'Midheaven']) {
      const sep = Math.abs(sdiff(lon, nsky.lons[q]));
      for (const [aspect, angle] of [['Conjunction', 0], ['Opposition', 180], ['Trine', 120], ['Square', 90], ['Sextile', 60]]) {
        const orb = DAILY_ORB[p] || 1;
        if (Math.abs(sep - angle) <= orb) items.push({ p1: p, p2: q, aspect, hint_type: 'aspect', weight: (1 - Math.abs(sep - angle) / orb) * (DAILY_ORB[p] ? 6 : 12) * (angle === 0 ? 1.3 : 1) });
      }
    }
    const house = astro.houseOf(lon, nsky.cusps);
    if (p === 'Moon' || Math.abs(sdiff(lon, nsky.cusps[house - 1])) < 1) items.push({ p1: p, house, hint_type: 'planet', weight: p === 'Moon' ? 4 : 8 });
  }
  const categories = {};
  for (const c of text.CATEGORIES) categories[c] = { category_has_transits: false, score: 0, strong: false, transits: [] };
  for (const it of items) {
    const cats = new Set(it.hint_type === 'aspect' ? [text.PLANET_CATEGORY[it.p1], text.PLANET_CATEGORY[it.p2]] : [text.PLANET_CATEGORY[it.p1], text.HOUSE_CATEGORY[it.house]]);
    const entry = it.hint_type === 'aspect'
      ? { major: `${it.p1} ${it.aspect}`, minor: it.p2, text: text.transitLine(it), hint_type: 'aspect', icon_hint: it.aspect }
      : { major: it.p1, minor: `House ${it.house}`, text: text.transitLine(it), hint_type: 'planet', icon_hint: it.p1 };
    for (const c of cats) {
      const cat = categories[c];
      cat.category_has_transits = true;
      cat.score += Math.round(it.weight * 2);
      cat.strong = cat.strong || it.weight >= 9;
      cat.transits.push(entry);
    }
  }
  const order = [...text.CATEGORIES].sort((a, b) => categories[b].score - categories[a].score);
  return { date: ymd(places.utcToLocal(ms, tz)), presentation_order: order, categories };
}
function daily(natalRec, td) {
  const place = currentPlaceOf(natalRec);
  const target = targetMs({ ...td, target_hour24: td.target_hour ?? td.target_hour24 ?? 8, target_minutes: td.target_minutes ?? td.target_minute ?? 0 }, place);
  return {
    daily_horoscope_json: { yesterday: dayHoroscope(natalRec, target.ms - DAY, place.timeZone), today: dayHoroscope(natalRec, target.ms, place.timeZone), tomorrow: dayHoroscope(natalRec, target.ms + DAY, place.timeZone) },
    transit_base: derived(natalRec, 'transit', { target_year: target.parts.y, target_month: target.parts.mo, target_day: target.parts.d, target_hour24: target.parts.h, target_minutes: target.parts.mi }),
  };
}

// ---- current sky with the Moon ----
function current(cr, useGps) {
  const loc = cr.location || {};
  let place, lat, lng, tz;
  if (useGps) {
    lat = Number(loc.gps_lat); lng = Number(loc.gps_long);
    if (!Number.isFinite(lat) || !Number.isFinite(lng)) throw new ClientError('bad gps position');
    const near = places.nearestPlace(lat, lng);
    if (typeof loc.timezone === 'string' && /\//.test(loc.timezone)) tz = loc.timezone;
    else if (loc.timezone !== undefined && loc.timezone !== '' && Number.isFinite(Number(loc.timezone))) tz = Math.round(Number(loc.timezone) * 60) + (loc.dst === true ? 60 : 0);
    else tz = near.timeZone;
    place = { name: '', state: '', country: '', latitude: lat, longitude: lng, timeZone: typeof tz === 'string' ? tz : near.timeZone };
  } else {
    place = loc.current_city ? placeOrThrow(loc.current_city, loc.current_state, loc.current_country) : places.findPlace('San Francisco', 'CA', 'USA');
    lat = place.latitude; lng = place.longitude; tz = place.timeZone;
  }
  const td = cr.target_date || {};
  let ms;
  if (td.target_year) {
    const parts = [int(td.target_year, 'target_year'), int(td.target_month, 'target_month'), int(td.target_day, 'target_day'), Number(td.target_hour) || 0, Number(td.target_minute) || 0];
    ms = typeof tz === 'number' ? places.utcMs(...parts) - tz * 60000 : places.localToUtc(...parts, place).ms;
  } else ms = Date.now();
  const local = places.utcToLocal(ms, tz);
  const settings = parseSettings(cr.chart_settings);
  const system = houseSystem(cr.house_calc, settings.default_house_calc);
  const sky = astro.computeSky(ms, lat, lng, system, settings);
  const voc = astro.moonVoid(ms);
  const merc = astro.mercuryRetro(ms);
  const fmt = (m) => clock(places.utcToLocal(m, tz));
  const day = (m) => (m == null ? '' : ymd(places.utcToLocal(m, tz)));
  const moonPos = astro.position(sky.lons.Moon)[1].split(':');
  const data = {
    date: ymd(local), time: hm(local),
    'Moon Phase': astro.moonPhaseName(sky.t),
    'Sign Phrase': `Moon in ${voc.sign}: ${moonPos[0]}°${moonPos[1]}'`,
    'VoC Moon': ms >= voc.vocStart ? `Void of course: ${fmt(voc.vocStart)} - ${fmt(voc.ingress)}` : `Void of course: none until ${fmt(voc.vocStart)}`,
    'VoC End': `Moon enters ${voc.nextSign}: ${fmt(voc.ingress)}`,
    'Merc Retro': { 'Current or Next': merc.current ? 'Current Mercury Retrograde:' : 'Next Mercury Retrograde:', From: day(merc.from), To: day(merc.to) },
  };
  const base = {
    chart_type: 'current', date: ymd(local), time: hm(local), utc: new Date(ms).toISOString(),
    house_system: system, house_calcs: HOUSE_NAMES[system],
    location: astro.locationJson(place, lat, lng, typeof tz === 'string' ? tz : offsetText(tz)),
    points: astro.buildPoints(sky.lons, sky.cusps, sky.retro, sky.lats, sky.ang.eps, marginOf(settings)),
    aspects: astro.findAspects(aspectable(sky.lons, settings), null, { minor: settings.minor_aspects === true }),
    house_cusps: astro.cuspList(sky.cusps),
  };
  return { data, base };
}

module.exports = { ClientError, natal, natalBase, derived, solarReturn, relationship, composite, daily, current, houseSystem, parseSettings };
